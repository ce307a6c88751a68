/*
 * Adds a confirmation_code to the parent's phone and country; Gson also serializes the inherited
 * private fields, so the JSON can carry all three keys.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class ConfirmPhoneRequest extends CheckPhoneRequest {
    @SerializedName("confirmation_code")
    private String confirmationCode;

    public ConfirmPhoneRequest(String phone, String confirmationCode, String country) {
        super(phone, country);
        this.confirmationCode = confirmationCode;
    }

    /**
     * Country stays null here because the one-argument parent constructor never sets it.
     */
    public ConfirmPhoneRequest(String phone, String confirmationCode) {
        super(phone);
        this.confirmationCode = confirmationCode;
    }
}
