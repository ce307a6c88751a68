package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Address is sent unvalidated as a single "email" field.
 */
public class SendEmailRequest {
    @SerializedName("email")
    private String email;

    public SendEmailRequest(String email) {
        this.email = email;
    }
}
