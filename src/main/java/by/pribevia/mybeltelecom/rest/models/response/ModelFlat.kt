/*
 * Wraps a flat number as an AddressUser with no id, so getIdData returns null.
 */
package by.pribevia.mybeltelecom.rest.models.response

import by.pribevia.mybeltelecom.fragments.add_service.enabling.AddressUser

data class ModelFlat (var name: Int): AddressUser {
    override fun getNameData(): String = name.toString()
    override fun getIdData(): Int?  = null
}
