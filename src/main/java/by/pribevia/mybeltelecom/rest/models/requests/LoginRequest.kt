/*
 * Holds username, password and an optional code that defaults to null.
 */
package by.pribevia.mybeltelecom.rest.models.requests

data class LoginRequest(
        private val username: String,
        private val password: String,
        private val code: String?=null
)
