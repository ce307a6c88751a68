package by.pribevia.mybeltelecom.rest.models.requests

/**
 * Order of a SMART/ZALA service without an account. branch is the chosen region's id.
 */
class AddNewServiceSmartZala {
    var first_name: String? = null
    var last_name: String? = null
    var personal_number: String? = null
    var email: String? = null
    var branch: Int = 0
}
