package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Change of the user's password; nothing here checks that the two new entries match.
 */
public class UpdatePwdRequest {
    @SerializedName("old_password")
    private String oldPassword;
    @SerializedName("password")
    private String password;
    @SerializedName("password_confirmation")
    private String passwordConfirmation;

    public UpdatePwdRequest(String oldPassword, String password, String passwordConfirmation) {
        this.oldPassword = oldPassword;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
    }
}
