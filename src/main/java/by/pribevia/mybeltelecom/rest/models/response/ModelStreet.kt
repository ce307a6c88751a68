/*
 * Street record exposed through AddressUser as a display label plus its street_id.
 */
package by.pribevia.mybeltelecom.rest.models.response

import by.pribevia.mybeltelecom.fragments.add_service.enabling.AddressUser

data class ModelStreet(
    var name: String? = null,
    var name_short: String? = null,
    var street_id: Int? = null
) : AddressUser {
    override fun getNameData(): String {
        // Null parts render as the literal text "null" in this template.
        return "$name_short $name"
    }

    override fun getIdData(): Int? {
        return street_id
    }
}
