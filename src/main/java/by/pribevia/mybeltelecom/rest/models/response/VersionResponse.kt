/*
 * Response model that carries a single force_update flag.
 */
package by.pribevia.mybeltelecom.rest.models.response

/**
 * Defaults to false, so VersionResponse() reports no forced update, and var lets the flag change
 * after creation.
 */
data class VersionResponse(
        var force_update: Boolean = false
)
