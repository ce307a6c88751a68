/*
 * Holds a registration code and status, both defaulting to empty strings.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class CodeForgotResponse(
        var registration_code:String = "",
        var status:String = "")
