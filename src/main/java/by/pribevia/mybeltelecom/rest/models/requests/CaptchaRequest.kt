/*
 * Holds a phone, captcha answer and key; each defaults to an empty string.
 */
package by.pribevia.mybeltelecom.rest.models.requests

class CaptchaRequest(
        var phone: String?="",
        var captcha:String?="",
        var key: String?="")
