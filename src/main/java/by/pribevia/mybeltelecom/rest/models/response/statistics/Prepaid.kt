/*
 * Holds eleven read-only values; apart from the Int type_id, every field, including left and
 * value, is a String, so numeric use needs parsing first.
 */
package by.pribevia.mybeltelecom.rest.models.response.statistics

import java.io.Serializable

data class Prepaid(
        val counter_name: String,
        val date_last:String,
        val fd:String,
        val group_name: String,
        val left: String,
        val obj_name: String,
        val period_name : String,
        val td:String,
        val type_id : Int,
        val type_name: String,
        val value: String
) :Serializable
