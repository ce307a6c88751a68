/*
 * Adds a forgot_code key to the inherited phone and country fields, and is itself the parent of
 * ForgotNewPwdRequest.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class ForgotCheckCodePhoneRequest extends CheckPhoneRequest {
    @SerializedName("forgot_code")
    private String code;

    public ForgotCheckCodePhoneRequest(String phone, String code, String country) {
        super(phone, country);
        this.code = code;
    }
}
