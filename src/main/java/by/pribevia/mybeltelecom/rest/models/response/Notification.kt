/*
 * One notification entry; every field defaults to zero or empty text.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class Notification(
    var id: Int = 0,
    var action: String = "",
    var title: String = "",
    var description: String = ""
)
