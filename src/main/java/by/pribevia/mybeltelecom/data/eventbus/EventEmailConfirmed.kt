/*
 * Holds one changeable, nullable string named emailConfirmed, with no default value.
 */
package by.pribevia.mybeltelecom.data.eventbus

class EventEmailConfirmed (
        var emailConfirmed:String?
)
