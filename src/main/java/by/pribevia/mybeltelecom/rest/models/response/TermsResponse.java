/*
 * Holds a single text string read from the "text" key.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

public class TermsResponse {

    @SerializedName("text")
    private String text;

    public String getText() {
        return text;
    }
}
