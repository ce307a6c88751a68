/*
 * Holds a phone and a country for the keys phone and country; it has the same shape as
 * CheckPhoneRequest but does not extend it.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class CheckPhoneCaptchaRequest {
    @SerializedName("phone")
    private String phone;
    @SerializedName("country")
    private String country;

    public CheckPhoneCaptchaRequest(String phone, String country) {
        this.phone = phone;
        this.country = country;
    }
}
