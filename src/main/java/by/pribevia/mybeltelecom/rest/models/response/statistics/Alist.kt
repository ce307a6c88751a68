/*
 * Holds one time string with its inbound and outbound byte counts, all read-only.
 */
package by.pribevia.mybeltelecom.rest.models.response.statistics

import java.io.Serializable

data class Alist(
        val time_on : String,
        val in_bytes : Double,
        val out_bytes : Double
) : Serializable
