/*
 * Holds one extra service and its tariff; both timestamp fields are typed Any, not dates.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class ExtraService (

    val client_type : Int,
    val created_at : kotlin.Any,
    val exclude_groups : List<String>,
    val id : Int,
    val name : String,
    val tariff : Tariff,
    val tariff_id : Int,
    val updated_at : kotlin.Any
)
