/*
 * Wrapper with a single ru string, used as the type of Term.titles.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class Titles(
    val ru: String
)
