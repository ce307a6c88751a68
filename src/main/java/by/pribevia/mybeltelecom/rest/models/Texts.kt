/*
 * Holds one string under by and one under ru; both are required.
 */
package by.pribevia.mybeltelecom.rest.models

data class Texts(
    val by: String,
    val ru: String
)
