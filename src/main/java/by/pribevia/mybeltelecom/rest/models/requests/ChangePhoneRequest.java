package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

/**
 * New profile phone; the same phone is sent again with the code that confirms it.
 */
public class ChangePhoneRequest {
    @SerializedName("phone")
    private String phone;

    public ChangePhoneRequest(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
