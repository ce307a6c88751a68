/*
 * Immutable data class holding one private language string.
 */
package by.pribevia.mybeltelecom.rest.models.requests

data class UserLang (
        private val language: String
        )
