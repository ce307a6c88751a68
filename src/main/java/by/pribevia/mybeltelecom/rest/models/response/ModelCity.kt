/*
 * Wraps a city as an AddressUser; getNameData returns the text "null" when name is null.
 */
package by.pribevia.mybeltelecom.rest.models.response

import by.pribevia.mybeltelecom.fragments.add_service.enabling.AddressUser

data class ModelCity (var city_id: Int? = null, var name: String ? = null): AddressUser {
    override fun getNameData(): String = name.toString()
    override fun getIdData(): Int? = city_id
}
