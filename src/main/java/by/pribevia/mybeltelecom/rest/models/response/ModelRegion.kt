/*
 * Wraps a region as an AddressUser; getNameData returns the text "null" when name is null.
 */
package by.pribevia.mybeltelecom.rest.models.response

import by.pribevia.mybeltelecom.fragments.add_service.enabling.AddressUser

data class ModelRegion (var name: String? = null, var region_id: Int? = null): AddressUser {
    override fun getNameData(): String = name.toString()
    override fun getIdData(): Int? = region_id
}
