/*
 * Carries a phone together with a confirmation code; both are required non-null strings.
 */
package by.pribevia.mybeltelecom.rest.models

data class SmsPhoneCodeOptionRequest(
    val phone: String,
    val confirmation_code: String
)
