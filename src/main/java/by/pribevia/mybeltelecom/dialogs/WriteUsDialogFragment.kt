/*
 * Two-button prompt whose write-us action comes from the caller through setOnClickWriteUs; if it
 * is never set, the default empty lambda leaves only the flag update and the close.
 */
package by.pribevia.mybeltelecom.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData

/**
 * Offers to write to support. Write-us runs onClickWriteUs and stops further prompts; not-now just
 * closes the dialog.
 */
class WriteUsDialogFragment : DialogFragment() {

    private var onClickWriteUs: () -> Unit = {}

    fun setOnClickWriteUs(action: () -> Unit) {
        onClickWriteUs = action
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_write_us, container, false)
        try {
            dialog?.window?.setBackgroundDrawableResource(R.drawable.shape_dialog)
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        } catch (ei: NullPointerException) {
            ei.printStackTrace()
        }
        v.findViewById<View>(R.id.bt_write_us).setOnClickListener {
            // The flag is written before the action runs, and only this button writes it.
            localData.neverAskWriteUs = true
            onClickWriteUs()
            dismiss()
        }
        // Not-now neither counts the refusal nor sets any flag, unlike the rating dialog's
        // not-now.
        v.findViewById<View>(R.id.bt_not_now).setOnClickListener { dismiss() }
        return v
    }
}
