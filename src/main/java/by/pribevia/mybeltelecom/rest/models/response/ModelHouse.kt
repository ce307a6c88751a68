/*
 * Wraps a house as an AddressUser whose id is house_code and whose label joins number, letter and
 * sub-house with dashes.
 */
package by.pribevia.mybeltelecom.rest.models.response

import by.pribevia.mybeltelecom.fragments.add_service.enabling.AddressUser

data class ModelHouse (
    var house_code : Int? = null,
    var house_lit : String ? = null,
    var house_num : Int? = null,
    var subhouse_num : String? = null
): AddressUser {
    override fun getNameData(): String {
        var name=StringBuilder()
        name.append(house_num.toString())
        // An empty or single-space letter is skipped; number 12, letter "A", sub-house "3" gives
        // "12-A-3".
        if (house_lit!=null && house_lit!!.isNotEmpty() && house_lit!=" "){
            name.append("-${house_lit}")
        }
        if (subhouse_num!=null && subhouse_num!!.isNotEmpty() && subhouse_num!=" "){
            // only a numeric sub-house number is shown
            try {
                // If parsing throws, the append is skipped, so sub-house "B" leaves "12-A".
                Integer.parseInt(subhouse_num!!)
                name.append("-${subhouse_num}")
            } catch (e: Exception) {
                e.message
            }
        }
        return name.toString()
    }
    override fun getIdData(): Int? = house_code
}
