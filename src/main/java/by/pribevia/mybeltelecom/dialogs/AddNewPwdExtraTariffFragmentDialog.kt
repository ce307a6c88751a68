/*
 * Collects a new password twice in a dialog and hands it, wrapped in ExtraTariffs, to the base
 * dialog's listener. newInstance sets the title, which initViews copies into the title view.
 * initViews also wires the cancel, OK and show-password buttons to onClick, and the confirm
 * field's Done key to the same check-and-send path. checkPwd validates the lengths against limits
 * from localData and requires both fields to match, showing a toast for the first rule that fails.
 * A single showPassword flag switches both fields between masked and visible text together.
 */
package by.pribevia.mybeltelecom.dialogs

import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.rest.models.requests.ExtraTariffs

import com.google.android.material.textfield.TextInputEditText

class AddNewPwdExtraTariffFragmentDialog : BaseFragmentDialog(), View.OnClickListener {

    private var newPwd: TextInputEditText? = null
    private var confirmPwd: TextInputEditText? = null
    private var showPwd: ImageView? = null
    /**
     * Shared by both fields: true shows plain text, false masks the input.
     */
    private var showPassword = false
    private var title: String? = null
    private var titleTextView: TextView? = null

    override fun getLayoutId(): Int {
        return R.layout.dialog_add_extra_tariff_pwd
    }

    override fun initViews(view: View) {
        titleTextView = view.findViewById(R.id.title)

        titleTextView?.text = title

        // The new-password field and the eye icon are looked up through the by.pribevia.my R
        // class, the other views through this module's R.
        newPwd = view.findViewById(by.pribevia.my.R.id.newPwd)
        confirmPwd = view.findViewById(R.id.confirmPwd)
        showPwd = view.findViewById(by.pribevia.my.R.id.showPwd)
        view.findViewById<View>(R.id.cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.ok).setOnClickListener(this)
        showPwd?.setOnClickListener(this)
        // Returning true consumes every editor action, so Done validates and sends, and no other
        // action reaches default handling.
        confirmPwd?.setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_DONE){
                if(checkPwd())
                    sendResult()
            }
            return@setOnEditorActionListener true
        }
    }


    /**
     * On empty text the eye icon is hidden and the flag is reset, so both fields go back to
     * masked; otherwise the icon shows and each field's input type is reassigned only when it
     * differs from the wanted one.
     */
    private fun checkShowPwd(s: Editable?) {
        if (TextUtils.isEmpty(s)) {
            showPassword = false
            showPwd?.visibility = View.GONE
            showPwd?.setImageResource(R.drawable.icon_show_pwd_inactive)
            newPwd?.inputType = if(showPassword) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            confirmPwd?.inputType = if(showPassword) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            showPwd?.visibility = View.VISIBLE
            showPwd?.setImageResource(if (showPassword) R.drawable.icon_show_pwd_active else R.drawable.icon_show_pwd_inactive)
            val inputType = if(showPassword) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            if(newPwd?.inputType != inputType) {
                newPwd?.inputType = inputType
            }
            if(confirmPwd?.inputType != inputType) {
                confirmPwd?.inputType = inputType
            }
        }
    }

    override fun onClick(v: View) {
            when (v.id) {
                R.id.cancel -> dismiss()
                R.id.ok -> {
                    if(checkPwd()){
                        // When checks pass but no listener is set, nothing is sent and the dialog
                        // stays open.
                        if(listener != null)
                            sendResult()
                    }
                }
                by.pribevia.my.R.id.showPwd -> {
                    // Toggling updates the icon and both fields together, so they never disagree
                    // on visibility.
                    showPassword = !showPassword
                    showPwd?.setImageResource(if (showPassword) R.drawable.icon_show_pwd_active else R.drawable.icon_show_pwd_inactive)
                    newPwd?.inputType = (if(showPassword) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    // After the type change, the caret is placed at the end of each field's text.
                    newPwd?.length()?.let { newPwd?.setSelection(it) }
                    confirmPwd?.inputType = if(showPassword) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    confirmPwd?.length()?.let { confirmPwd?.setSelection(it) }
                    // Monospace is set on both fields after every toggle, so masked and visible
                    // text use the same font.
                    newPwd?.typeface = Typeface.MONOSPACE
                    confirmPwd?.typeface = Typeface.MONOSPACE
                }
            }
    }

    /**
     * Only newPwd is sent, since checkPwd has already required confirmPwd to match it. The literal
     * text null is not sent, but the dialog closes either way.
     */
    private fun sendResult() {
        val email = newPwd?.text?.toString()
        if(email != null) {
            if(!email.equals("null")) {
                listener?.onResult(ExtraTariffs(email))
            }
        }
        dismiss()
    }

    /**
     * Checks run in this order: confirm empty, new empty, new shorter than the minimum, confirm
     * longer than the maximum, then equality. For example, with min 6 and max 20, abc123 against
     * abc124 passes the length checks, fails the match and shows the password_confirmation toast.
     * Any exception, such as a null limit hitting !!, yields false with no message.
     */
    private fun checkPwd(): Boolean{
        try {
            if(TextUtils.isEmpty(confirmPwd?.text)){
                showMessage("minlength", localData.getConfigUserPasswordMinLength().toString())
                return false
            }
            if(TextUtils.isEmpty(newPwd?.text)){
                showMessage("minlength", localData.getConfigUserPasswordMinLength().toString())
                return false
            }
            if(newPwd?.text?.length!! < localData.getConfigUserPasswordMinLength()!!){
                showMessage("minlength", localData.getConfigUserPasswordMinLength().toString())
                return false
            }
            // The maximum is checked on the confirm field; because equality is required next, a
            // too-long new password fails either here or at the match.
            if(confirmPwd?.text?.length!! > localData.getConfigUserPasswordMaxLength()!!){
                showMessage("maxlength", localData.getConfigUserPasswordMaxLength().toString())
                return false
            }
            if(newPwd?.text?.toString() == confirmPwd?.text?.toString()){
                return true
            } else {
                Toast.makeText(context, localData.getStringForLayoutByKey("password_confirmation"), Toast.LENGTH_SHORT).show()
                return false
            }
        } catch (e: Exception){
            e.message
            return false
        }
    }

    /**
     * Shows the localized validation text for key, a space and the first replacement, or an empty
     * string when none is given; for example, minlength with 6 gives the minlength text followed
     * by " 6".
     */
    private fun showMessage(key: String, vararg replacements: String) {
        var message = replacements

        if(message.isEmpty()) {
            message = arrayOf("")
        }
        Toast.makeText(context, localData.getPWDValidation(key) + " " + message[0], Toast.LENGTH_SHORT).show()
    }

    companion object {

        /**
         * The title must be set here, before initViews copies it into the view.
         */
        fun newInstance(title: String): AddNewPwdExtraTariffFragmentDialog {

            val dialog = AddNewPwdExtraTariffFragmentDialog()
            dialog.title = title
            return dialog
        }
    }

}
