/*
 * Extends the forgot-code body with password and password_confirmation, so the JSON holds five
 * keys: phone, country, forgot_code, password and password_confirmation. The two passwords are not
 * compared here.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class ForgotNewPwdRequest extends ForgotCheckCodePhoneRequest {
    @SerializedName("password")
    private String password;
    @SerializedName("password_confirmation")
    private String confirmPassword;

    public ForgotNewPwdRequest(String phone, String code, String password, String confirmPassword, String country) {
        super(phone, code, country);
        this.password = password;
        this.confirmPassword = confirmPassword;
    }
}
