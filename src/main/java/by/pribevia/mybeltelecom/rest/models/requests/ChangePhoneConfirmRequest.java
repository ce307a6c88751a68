/*
 * Pairs a phone number with a change code, which Gson writes as the JSON keys phone and
 * change_code.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class ChangePhoneConfirmRequest {
    @SerializedName("phone")
    private String phone;
    @SerializedName("change_code")
    private String changeCode;

    public ChangePhoneConfirmRequest(String phone, String changeCode) {
        this.phone = phone;
        this.changeCode = changeCode;
    }
}
