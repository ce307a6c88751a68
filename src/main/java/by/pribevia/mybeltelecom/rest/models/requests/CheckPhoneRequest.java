/*
 * Holds a phone and an optional country, and is the parent of the confirm and forgot-code bodies,
 * which add their own keys.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class CheckPhoneRequest {
    @SerializedName("phone")
    private String phone;
    @SerializedName("country")
    private String country;

    public CheckPhoneRequest(String phone, String country) {
        this.phone = phone;
        this.country = country;
    }

    /**
     * Leaves country null, so under Gson's default settings the country key is omitted.
     */
    public CheckPhoneRequest(String phone) {
        this.phone = phone;
    }
}
