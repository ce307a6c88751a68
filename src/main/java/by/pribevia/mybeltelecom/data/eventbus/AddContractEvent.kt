/*
 * Holds a contract id and login, or an error flag with its message and subject, and every field
 * defaults to null or false.
 */
package by.pribevia.mybeltelecom.data.eventbus

class AddContractEvent(
        var id: String? = null,
        var login: String? = null,
        var isError: Boolean = false,
        var messageError: String? = null,
        var subjectError: String? = null
)
