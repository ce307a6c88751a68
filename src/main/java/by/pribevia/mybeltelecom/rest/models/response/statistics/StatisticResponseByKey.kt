/*
 * Serializable holder for one statistics response. Only prepaid may be null; every other field is
 * non-null by its type.
 */
package by.pribevia.mybeltelecom.rest.models.response.statistics

import java.io.Serializable

data class StatisticResponseByKey(
    val traffic_type: String,
    val login: String,
    val call_accum: CallAccum,
    val inetstat: List<Inetstat>,
    val alist: Alist,
    val issa_status: Int,
    val issa_error: String,
    val prepaid: ArrayList<Prepaid>?
) : Serializable
