/*
 * Wrapper with a single ru string, used as the type of Term.texts.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class Texts(
    val ru: String
)
