/*
 * Holds twelve read-only values; start, stop and time_on stay raw Strings, so any date or time
 * parsing falls to the code reading them.
 */
package by.pribevia.mybeltelecom.rest.models.response.statistics

import java.io.Serializable

data class Inetstat(
        val air : Double,
        val chrg_srv : String,
        val chrg_srv_dsc : String,
        val dur : Int,
        val in_trf : Double,
        val num : String,
        val out_trf : Double,
        val start : String,
        val sum_trf : Double,
        val stop : String,
        val time_on : String,
        val srv : String
) : Serializable
