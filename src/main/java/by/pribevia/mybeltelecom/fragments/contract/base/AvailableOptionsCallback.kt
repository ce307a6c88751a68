/*
 * Turns a successful status response into a wait for a push: it closes the progress dialog and
 * schedules a snackbar warning after timeWaiting milliseconds on a new handlerWaitingPush.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.os.Handler
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse

class AvailableOptionsCallback(private val adapter: AppBaseFragment.AppContractAdapter) : RestFactory.CallbackResponse<StatusResponse>() {
    /**
     * Ignores the passed flag and always asks for a cancelable progress dialog.
     */
    public override fun showProgressDialogCallback(cancelable: Boolean) {
        super.showProgressDialogCallback(true)
    }

    override fun result(data: StatusResponse) {
        adapter.fragment.cancelProgressDialog()
        adapter.fragment.handlerWaitingPush = Handler()
        adapter.fragment.handlerWaitingPush!!.postDelayed(object : Runnable {
            override fun run() {
                // The warning is skipped if handlerWaitingPush has been set back to null in the
                // meantime or the fragment is no longer visible.
                if (adapter.fragment.handlerWaitingPush != null && adapter.fragment.isVisible)
                    adapter.fragment.showSnackbar(adapter.fragment.getStringForLayoutByKey("not_get_push_with_services"))
            }
        }, adapter.fragment.timeWaiting)
    }
}
