/*
 * Holds eleven read-only values mixing Double, Int and one String; as a data class it compares by
 * every field, and Serializable permits Java serialization.
 */
package by.pribevia.mybeltelecom.rest.models.response.statistics

import java.io.Serializable

data class CallAccum(
        val air: Double,
        val dur: Int,
        val in_trf: Double,
        val out_trf: Double,
        val sum_trf: Double,
        val dur_trf_txt : String,
        val int_city : Int,
        val int_nat : Int,
        val int_reg : Int,
        val local : Int,
        val mobile : Int
) : Serializable
