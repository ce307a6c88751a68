/*
 * Deletes an option's delayed action once its dialog returns a non-null result, then reloads the
 * contract data.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.OptionsItem
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse

internal class DeleteDelayedListener<T>(private val fragment: AppBaseFragment, private val item: OptionsItem) : BaseFragmentDialog.ResultListener<T> {
    override fun onResult(o: T?) {
        // A null result ends here with no request; otherwise delayedData is asserted non-null, so
        // the item must carry a delayed action.
        if (o == null) return

        fragment.enqueue(fragment.client.deleteDelayedAction(item.delayedData!!.id),
                object : RestFactory.CallbackResponse<StatusResponse>() {
                    override fun result(data: StatusResponse) {
                        cancelDialog()
                        // The dialog is cancelled for any status, but info dialog 2 and the reload
                        // only follow a successful one.
                        if (data.isSuccess) {
                            fragment.showInfoDialog(2)
                            fragment.getContractData()
                        }
                    }
                })
    }
}
