/*
 * Wraps one flag; the constructor argument seeds a nullable, reassignable property.
 */
package by.pribevia.mybeltelecom.rest.models.requests

class FARequest(
        enable: Boolean
) {
    var enable: Boolean? = enable
}
