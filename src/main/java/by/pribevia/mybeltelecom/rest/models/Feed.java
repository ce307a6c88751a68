/*
 * Gson model of one feed entry whose fields are public and also readable through getters;
 * getCreatedAt returns created_at reformatted by Utils, and PrettyInfo holds the entry's title and
 * body.
 */
package by.pribevia.mybeltelecom.rest.models;

import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.annotations.SerializedName;

public class Feed {

    @SerializedName("id")
    public String id;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("pretty_info")
    public PrettyInfo prettyInfo;

    @SerializedName("type")
    public String type;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;

    public String getCreatedAt() {
        return Utils.UTCFormatStringDateWhitHHMMReformat(createdAt);
    }

    public PrettyInfo getPrettyInfo() {
        return prettyInfo;
    }

    /**
     * Non-static inner class, so each instance belongs to a Feed; its fields are private and only
     * readable.
     */
    public class PrettyInfo {

        @SerializedName("title")
        private String title;

        @SerializedName("body")
        private String body;

        public String getBody() {
            return body;
        }

        public String getTitle() {
            return title;
        }
    }

}
