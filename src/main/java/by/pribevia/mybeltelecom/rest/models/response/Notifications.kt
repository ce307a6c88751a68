/*
 * Wrapper for a notification list that defaults to an empty, mutable ArrayList.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class Notifications(
    var notifications: ArrayList<Notification> = arrayListOf()
)
