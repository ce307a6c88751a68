/*
 * Three-button rating prompt whose actions come from the caller through the two setters. Both
 * default to empty lambdas, so an unset action only closes the dialog. The answers update a flag
 * or a counter on the shared localData.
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
 * "Rate the app" prompt. Yes runs onClickYes and stops further prompts, write-us runs
 * onClickWriteUs, not-now only counts the refusal. Every answer closes the dialog.
 */
class RateAppDialogFragment : DialogFragment() {

    /**
     * The actions are held only in these fields, not in saved state.
     */
    private var onClickYes: () -> Unit = {}
    private var onClickWriteUs: () -> Unit = {}

    fun setOnClickYes(action: () -> Unit) {
        onClickYes = action
    }

    fun setOnClickWriteUs(action: () -> Unit) {
        onClickWriteUs = action
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_rate_app, container, false)
        try {
            dialog?.window?.setBackgroundDrawableResource(R.drawable.shape_dialog)
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        } catch (ei: NullPointerException) {
            ei.printStackTrace()
        }
        v.findViewById<View>(R.id.bt_rate_yes).setOnClickListener {
            // The flag is set before the caller's action runs; write-us below leaves it untouched.
            localData.neverAskRate = true
            onClickYes()
            dismiss()
        }
        v.findViewById<View>(R.id.bt_write_us).setOnClickListener {
            onClickWriteUs()
            dismiss()
        }
        v.findViewById<View>(R.id.bt_not_now).setOnClickListener {
            // Each not-now adds one to the stored refusal count, e.g. 2 becomes 3.
            localData.countClickNotNow = localData.countClickNotNow + 1
            dismiss()
        }
        return v
    }
}
