/*
 * Localized name holder carrying only the ru variant, which is non-null.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class Names(
    val ru: String
)
