/*
 * Holds a login reply with token fields; two_fa takes the JSON key "2fa", as names cannot start
 * with digits.
 */
package by.pribevia.mybeltelecom.rest.models.response

import com.google.gson.annotations.SerializedName

data class LoginResponse (
    @SerializedName("2fa") var two_fa: Boolean = false,
    var status: String? = null,
    var confirmation_code: String? = null,
    var token_type: String? = null,
    var expires_in: String? = null,
    var access_token: String? = null
        )
