/*
 * Wraps one required phone string; data class equality compares only that phone.
 */
package by.pribevia.mybeltelecom.rest.models

data class SmsPhoneOptionRequest(
    val phone: String
)
