/*
 * Pairs a phone number with message text, serialized by Gson under the JSON keys phone and text.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class TestSmsRequest {
    @SerializedName("phone")
    private String phone;
    @SerializedName("text")
    private String text;

    public TestSmsRequest(String phone, String text) {
        this.phone = phone;
        this.text = text;
    }
}
