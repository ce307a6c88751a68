package by.pribevia.mybeltelecom.data.eventbus

/**
 * Push "DeleteContract": contract id, push type and status ("success" once the contract is gone).
 */
class DeleteContractEvent(
        var id: String?,
        var type: String?,
        var status: String?
)
