/*
 * Holds a status and an optional confirmation code, both mutable.
 */
package by.pribevia.mybeltelecom.rest.models.response

class FAResponse(var status: String = "", var confirmation_code: String? = null)
