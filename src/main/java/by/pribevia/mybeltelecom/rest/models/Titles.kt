/*
 * Same two-string shape as Texts, used by Terms for its titles field.
 */
package by.pribevia.mybeltelecom.rest.models

data class Titles(
    val by: String,
    val ru: String
)
