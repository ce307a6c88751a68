/*
 * Response model for one tariff: prices are strings, the is_ flags are Int values, and names and
 * terms hold nested models.
 */
package by.pribevia.mybeltelecom.rest.models.response

/**
 * Four fields are typed Any and need a cast before use; terms is the only nullable field, so check
 * it for null before iterating.
 */
data class Tariff(
    val assomi_id: Int,
    val assomi_tariff_group_id: Int,
    val btk_id: Int,
    val business_price: String,
    val created_at: String,
    val description: Any,
    val descriptions: Any,
    val descriptions_corporate: Any,
    val group_id: Int,
    val id: Int,
    val individual_price: String,
    val is_archival: Int,
    val is_cctv: Int,
    val is_corporate: Int,
    val is_ims: Int,
    val is_iptv: Int,
    val is_smart: Int,
    val is_smart_house: Int,
    val name: String,
    val names: Names,
    val order: Any,
    val terms: List<Term>?,
    val updated_at: String,
    val weight: Int
)
