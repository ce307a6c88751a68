/*
 * Shows a dialog via ActionAlertDialog; the positive button runs the caller's action, and the
 * negative one can also go back.
 */
package by.pribevia.mybeltelecom.utils.extentions

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import by.pribevia.mybeltelecom.dialogs.ActionAlertDialog

fun showAlertDialog(context: Context, title: String?, mess: String?, hasBack: Boolean, action: () -> Unit) {

    // The cast throws if context is not an Activity, and a finishing activity gets no dialog.
    if (!(context as Activity).isFinishing) {

        ActionAlertDialog().showOkDialog(context, title, mess, { dialog, which ->
            dialog?.dismiss()
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog!!.dismiss()
                    if (hasBack)
                        (context as Activity).onBackPressed()
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    action()
                }
            }
        })

    }
}
