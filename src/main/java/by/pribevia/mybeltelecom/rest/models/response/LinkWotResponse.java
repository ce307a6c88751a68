package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Link that WotActivity opens for the World of Tanks option.
 */
public class LinkWotResponse {

    @SerializedName("link")
    private String link;

    public String getLink() {
        return link;
    }
}
