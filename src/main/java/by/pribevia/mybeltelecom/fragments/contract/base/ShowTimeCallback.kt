/*
 * Completes a time-set request: a successful status reloads the contract, shows info dialog 0 and
 * marks the listener's item in progress.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse

class ShowTimeCallback(private val listener: AppBaseTimeSetListener) : RestFactory.CallbackResponse<StatusResponse>() {

    override fun result(data: StatusResponse) {
        cancelDialog()

        if (data.isSuccess) {
            listener.fragment.getContractData()
            listener.fragment.showInfoDialog(0)
            listener.item.inProgress(true)
        }

        // The adapter is refreshed for any status and again in showIfFailure, so the row is
        // redrawn whatever the outcome.
        listener.fragment.notifyOptionsAdapter()
    }

    override fun showIfFailure(message: String) {
        super.showIfFailure(message)
        listener.fragment.notifyOptionsAdapter()
    }
}
