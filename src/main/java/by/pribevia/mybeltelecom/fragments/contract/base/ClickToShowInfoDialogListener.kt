/*
 * Result listener for an info dialog whose null result refreshes the option adapters, one per
 * entry of listApps.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.content.DialogInterface
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.fragments.contract.options.MultiTypeOptionAdapter

internal class ClickToShowInfoDialogListener<T>(private val dialog: AppBaseFragment.ClickToShowInfoDialog) : BaseFragmentDialog.ResultListener<T> {
    override fun onResult(o: T?) {

        // The counter i pairs the n-th entry of listApps with adapterOptions[n], and each such
        // adapter is cast to MultiTypeOptionAdapter.
        if (o == null) {
            var i = 0
            for (application in dialog.fragment.listApps) {
                (dialog.fragment.adapterOptions[i] as MultiTypeOptionAdapter).notifyDataSetChanged()
                i++
            }
            return
        }

        val listenerOkClick = DialogInterface.OnClickListener { di, i ->

            di.dismiss()
        }
    }
}
