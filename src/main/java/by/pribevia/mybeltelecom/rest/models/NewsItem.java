package by.pribevia.mybeltelecom.rest.models;

import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Entry of the news list. Serializable because it travels in intents (NEWS_SCREEN). A push builds
 * one with the id only.
 */
public class NewsItem implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("short_content")
    private String shortContent;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("images")
    private ArrayList<Image> images;

    /**
     * Non-null marks a commercial offer.
     */
    @SerializedName("stock_id")
    private String stockId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getShortContent() {
        return shortContent;
    }

    /**
     * Returns the reformatted date, as NewsDetailsResponse does.
     */
    public String getCreatedAt() {
        return Utils.UTCFormatStringDateWhitHHMMReformat(createdAt);
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public String getStockId() {
        return stockId;
    }

    public static class Image implements Serializable {

        @SerializedName("src")
        private String src;

        public String getSrc() {
            return src;
        }
    }
}
