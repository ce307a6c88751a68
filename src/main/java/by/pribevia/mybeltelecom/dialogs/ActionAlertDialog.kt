/*
 * Builds and shows a styled alert dialog for an activity context. showOkDialog passes its single
 * listener to showDialog as both the positive and the negative handler. showDialog sets the title
 * and message, adds the OK button and a localized cancel button, and tints both with the accent
 * color once shown. It shows the dialog before returning it, and exceptions while showing are
 * printed rather than thrown.
 */
package by.pribevia.mybeltelecom.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import androidx.core.content.ContextCompat

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData

class ActionAlertDialog {

    /**
     * The same listener handles both buttons, so it must tell OK from cancel by the which argument
     * if they should act differently.
     */
    fun showOkDialog(activityContext: Context, title: String?, message: String?, listener: DialogInterface.OnClickListener){
        try {
            val dialog = showDialog(activityContext, title, message, listener, listener)
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showDialog(activityContext: Context, title: String?, message: String?, listenerPositiveButton: DialogInterface.OnClickListener?, listenerNegativeButton: DialogInterface.OnClickListener?): AlertDialog {
        val builder = AlertDialog.Builder(activityContext, R.style.AlertDialogStyle)
        // A null title or message becomes an empty string, so the builder always receives text.
        builder.setTitle(title ?: "")
        builder.setMessage(message ?: "")
        builder.setCancelable(true)
        // A button is added only when its listener is non-null; passing null for both gives a
        // dialog with no buttons.
        if(listenerPositiveButton != null)
            builder.setPositiveButton(activityContext.getString(R.string.ok), listenerPositiveButton)
        if(listenerNegativeButton != null) {
            builder.setNegativeButton(localData.getStringForLayoutByKey("ios.popup_cencel_button"), listenerNegativeButton)
        }
        val dialog = builder.create()
        // Colors are applied in the show listener because the dialog's buttons can be fetched only
        // once it is shown.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activityContext, R.color.colorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(activityContext,R.color.colorAccent))
        }
        try {
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dialog
    }



}
