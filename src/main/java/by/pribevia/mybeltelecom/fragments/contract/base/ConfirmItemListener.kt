/*
 * Handles the answer of a confirmation dialog for an option: a null answer only redraws the
 * options list, and answer 1 enqueues fragment.call.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.OptionsItem
import okhttp3.ResponseBody

internal class ConfirmItemListener<T>(private val fragment: AppBaseFragment, private val item: OptionsItem) : BaseFragmentDialog.ResultListener<T> {
    override fun onResult(o: T?) {
        if (o == null) {
            fragment.notifyOptionsAdapter()
            return
        }

        // On success the item is marked in progress before the adapter refresh, so the row redraws
        // with that state, then info dialog 1 is shown; other answers do nothing.
        if (o as Int == 1) {
            fragment.enqueue(fragment.call, object : RestFactory.CallbackResponse<ResponseBody>() {
                override fun result(data: ResponseBody) {
                    fragment.cancelProgressDialog()
                    item.inProgress(true)
                    fragment.notifyOptionsAdapter()
                    fragment.showInfoDialog(1)
                }
            })
        }
    }
}
