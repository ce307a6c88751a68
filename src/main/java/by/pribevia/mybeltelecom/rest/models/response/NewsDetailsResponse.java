/*
 * Holds one news item with its title and content in three languages, each stored under its own
 * JSON key. getContent selects the content for the current app language from AppKt's local data.
 * getCreatedAt passes its raw value through a Utils reformatting helper on each call, while
 * getUpdatedAt returns its value untouched. All fields are nullable wrappers or strings, so
 * missing keys come back as null.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.annotations.SerializedName;

public class NewsDetailsResponse {

    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("content_by")
    private String contentBy;
    @SerializedName("id")
    private Long id;
    @SerializedName("title_ru")
    private String titleRu;
    @SerializedName("title_en")
    private String titleEn;
    @SerializedName("title_by")
    private String titleBy;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("is_public")
    private Integer isPublic;
    @SerializedName("content_ru")
    private String contentRu;
    @SerializedName("content_en")
    private String contentEn;


    public Long getId() {
        return id;
    }

    public Integer getIsPublic() {
        return isPublic;
    }

    public String getTitleRu() {
        return titleRu;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getTitleBy() {
        return titleBy;
    }

    public String getContentRu() {
        return contentRu;
    }

    public String getContentEn() {
        return contentEn;
    }

    public String getContentBy() {
        return contentBy;
    }

    public String getCreatedAt() {
        // Reformats on each call rather than caching. The raw createdAt value is not exposed,
        // while updatedAt is returned as received.
        return Utils.UTCFormatStringDateWhitHHMMReformat(createdAt);
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Reads the language each time it is called, so the result follows a language change without
     * re-parsing. The match ignores case: "RU" gives contentRu and "By" gives contentBy. Any other
     * value, such as "en" or "de", falls through to contentEn.
     */
    public String getContent() {
        String lang = AppKt.getLocalData().getLocalization();
        if (lang.equalsIgnoreCase("ru")) {
            return getContentRu();
        }
        if (lang.equalsIgnoreCase("by")) {
            return getContentBy();
        }
        return getContentEn();
    }

}
