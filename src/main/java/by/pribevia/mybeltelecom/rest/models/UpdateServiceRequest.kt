/*
 * Carries one required string value; data class equality and hashing depend on it alone.
 */
package by.pribevia.mybeltelecom.rest.models

data class UpdateServiceRequest(val value: String)
