package by.pribevia.mybeltelecom.rest.models.requests

import com.google.gson.annotations.SerializedName

/**
 * Filled step by step: phone and code by the code screen, the passwords by the password screen,
 * email by the e-mail screen.
 */
class RegistrationRequest(
        var phone: String?,
        var code: String?) {
    var email: String? = null
    var password: String? = null
    @SerializedName("password_confirmation")
    var passwordConfirmation: String? = null
}
