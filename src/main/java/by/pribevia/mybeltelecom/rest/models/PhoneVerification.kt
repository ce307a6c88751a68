/*
 * Mutable verification record whose fields all have defaults, so it can be created empty and
 * filled later.
 */
package by.pribevia.mybeltelecom.rest.models

data class PhoneVerification(
    var created_at: String="",
    var id: Int=0,
    var is_verified: Int=0,
    var phone: String="",
    var updated_at: String="",
    var user_id: Int=0
)
