/*
 * SMS option record; confirmation_code defaults to zero, all other fields are required.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class SmsOptionResponse(
    val confirmation_code: Int = 0,
    val created_at: String,
    val id: Int,
    val phone: String,
    val updated_at: String,
    val user_id: Int
)
