/*
 * Runs a change-password screen with old, new and confirmation fields, a show/hide toggle, an info
 * button and a submit button. Each field's TextWatcher strips spaces, re-runs checkPwd silently to
 * enable or disable the next button, and reapplies the visible or hidden input type. The
 * showPassword flag and the inputType scratch field are shared state between the toggle click, the
 * watchers and the confirmation focus listener. Submitting, by the button or the keyboard Done
 * action, calls setNewPwd. It sends all three values through client.updateUserPwd and, on success,
 * stores the returned token and user before popping the back stack.
 */
package by.pribevia.mybeltelecom.fragments.main.profile

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fragments.auth.BaseAuthAnimationFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.requests.UpdatePwdRequest
import by.pribevia.mybeltelecom.rest.models.response.RegistrationResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.placeCursorToEnd
import com.google.android.material.textfield.TextInputEditText

class ChangePwdFragment : BaseAuthAnimationFragment(), View.OnClickListener {

    /**
     * Scratch value for the target input type: it is recomputed from showPassword before each
     * comparison, so its stored value only matters within one method call.
     */
    private var inputType: Int = 0
    /**
     * Flipped by the showPwd click; checkShowPwd forces it back to false whenever the old-password
     * field becomes empty.
     */
    private var showPassword: Boolean = false

    override fun getTitle(): String {
        return getStringForLayoutByKey("ios.update_pass_nav")
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the profile item stays highlighted in the navigation drawer even
        // when returning to this screen.
        baseActivity.navigationView.setCheckedItem(R.id.profile)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The old-password field gets focus and the soft keyboard at once, since it is the first
        // field the user fills.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).requestFocus()

        context?.let { Utils.showKeyboardForView(it, requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd)) }

        // On Done with a valid form the request is sent and false is returned, letting the default
        // Done handling run. Any other case returns true and consumes the action; with Done on an
        // invalid form, checkPwd(true) has already toasted the first failing rule.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (checkPwd(true)) {
                    setNewPwd()
                    return@setOnEditorActionListener false
                }
            }
            true
        }

        // When the confirmation field gains focus with text in it, this re-syncs its input type
        // with showPassword, covering text that was entered while the toggle was in another state.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (v.id == requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).id && hasFocus) {
                if (requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text!!.length > 0) {
                    val hiddenPwdType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    val visiblePwdType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    inputType = if (showPassword) visiblePwdType else hiddenPwdType
                    // The type is reassigned only when it differs, and the cursor is then put back
                    // at the end of the existing text.
                    if (inputType != (requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).inputType)) {
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).inputType = if (!showPassword) hiddenPwdType else visiblePwdType
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).setSelection(requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text!!.length)
                    }
                }
            }
        }

        requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).addTextChangedListener(textListenerOldPwd)
        requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).addTextChangedListener(textListenerPwd)
        requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).addTextChangedListener(textListenerPwdConfirm)
        requireView().findViewById<ImageView>(R.id.showPwd)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.info)?.setOnClickListener(this)
        // Starts disabled; the three watchers enable it only once checkPwd(false) passes.
        requireView().findViewById<ImageButton>(R.id.next)?.isEnabled = false
        requireView().findViewById<ImageButton>(R.id.next)?.setOnClickListener(this)

        // nextInfo is visible only while the form is invalid, so tapping it normally fails the
        // silent check and then repeats the check with showProblem true to toast the first
        // problem.
        requireView().findViewById<RelativeLayout>(R.id.nextInfo).setOnClickListener {
            if (!checkPwd(false)) {
                checkPwd(true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        hideToggleBackButton()
        requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).removeTextChangedListener(textListenerPwd)
        requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).removeTextChangedListener(textListenerOldPwd)
        requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).removeTextChangedListener(textListenerPwdConfirm)
    }

    /**
     * Stripping spaces with setText inside afterTextChanged re-enters this watcher once. The
     * second pass finds no spaces and goes on normally. For example, typing "ab c" becomes "abc"
     * with the cursor at the end.
     */
    private val textListenerOldPwd = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            if (requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).text.toString().isNotEmpty() && requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).text.toString().contains(" ")) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).setText(requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).text.toString().replace(" ", ""))
                requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).placeCursorToEnd()
            }
            // Validation always covers the whole form, because a change to one field can make
            // another rule pass or fail.
            requireView().findViewById<ImageButton>(R.id.next).isEnabled = checkPwd(false)
            // Only this watcher calls checkShowPwd, so the old-password text decides whether the
            // toggle icon is shown at all.
            checkShowPwd(s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

    }

    /**
     * When the old password is empty, this resets showPassword, hides the toggle icon, and pushes
     * the hidden type onto the non-empty new and confirmation fields. Otherwise it shows the icon
     * in the state that matches showPassword and syncs the old field. The new and confirmation
     * fields are then synced too, but only when they have text.
     */
    private fun checkShowPwd(s: Editable) {
        val hiddenPwdType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val visiblePwdType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        inputType = if (showPassword) visiblePwdType else hiddenPwdType
        if (TextUtils.isEmpty(s)) {
            showPassword = false
            inputType = hiddenPwdType
            requireView().findViewById<ImageView>(R.id.showPwd).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.showPwd).setImageResource(R.drawable.icon_show_pwd_inactive)
        } else {
            requireView().findViewById<ImageView>(R.id.showPwd).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.showPwd).setImageResource(if (showPassword) R.drawable.icon_show_pwd_active else R.drawable.icon_show_pwd_inactive)
            if (inputType != (requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).inputType)) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).inputType = if (!showPassword) hiddenPwdType else visiblePwdType
                requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).setSelection(requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).text!!.length)
            }
        }


        // Empty fields are skipped here; their own watchers apply the right type through
        // checkShowConfirmPwd once text is typed.
        if (inputType != (requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).inputType)) {
            if (requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text!!.length > 0) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).inputType = if (!showPassword) hiddenPwdType else visiblePwdType
                requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).setSelection(requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text!!.length)
            }
        }
        if (inputType != (requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).inputType)) {
            if (requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text!!.length > 0) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).inputType = if (!showPassword) hiddenPwdType else visiblePwdType
                requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).setSelection(requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text!!.length)
            }
        }
    }

    /**
     * Same space stripping as the old-password watcher, but only this field's type is synced; the
     * toggle icon is left alone.
     */
    private val textListenerPwd = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            if (requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text.toString().isNotEmpty() && requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text.toString().contains(" ")) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).setText(requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text.toString().replace(" ", ""))
                requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).placeCursorToEnd()
            }
            requireView().findViewById<ImageButton>(R.id.next).isEnabled = checkPwd(false)
            // The field itself is passed because checkShowConfirmPwd serves both the new and
            // confirmation watchers.
            checkShowConfirmPwd(requireView().findViewById(R.id.newPwd), s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Same pattern as the new-password watcher, applied to the confirmation field.
     */
    private val textListenerPwdConfirm = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            if (requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text.toString().isNotEmpty() && requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text.toString().contains(" ")) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).setText(requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text.toString().replace(" ", ""))
                requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).placeCursorToEnd()
            }
            requireView().findViewById<ImageButton>(R.id.next).isEnabled = checkPwd(false)
            checkShowConfirmPwd(requireView().findViewById(R.id.pwdConfirm), s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Applies the current showPassword type to one field only when its text is non-empty. An empty
     * field keeps its type and the cursor is left untouched.
     */
    private fun checkShowConfirmPwd(editText: TextInputEditText, s: Editable) {
        if (!TextUtils.isEmpty(s)) {
            val hiddenPwdType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            val visiblePwdType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            inputType = if (showPassword) visiblePwdType else hiddenPwdType
            if (inputType != editText.inputType) {
                editText.inputType = inputType
                editText.setSelection(editText.text!!.length)
            }
        }
    }

    /**
     * Only the first failing rule is reported, in this order: new password empty, old password
     * empty, new password shorter than the minimum, new password longer than the maximum,
     * confirmation mismatch. nextInfo is visible whenever the form is invalid and hidden only when
     * it passes. For example, with a minimum of 8, a new password of 5 characters fails and
     * reports "minlength" with 8.
     */
    private fun checkPwd(showProblem: Boolean): Boolean {
        // Any exception, such as a missing length limit hit by the !! operator, is logged and
        // treated as invalid, so the next button stays disabled.
        try {
            if (TextUtils.isEmpty(requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text)) {
                requireView().findViewById<RelativeLayout>(R.id.nextInfo).visibility = View.VISIBLE
                showMessage(showProblem, "minlength", "${localData.getConfigUserPasswordMinLength()}")
                return false
            } else if (TextUtils.isEmpty(requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).text)) {
                requireView().findViewById<RelativeLayout>(R.id.nextInfo).visibility = View.VISIBLE
                showMessage(showProblem, "minlength", "${localData.getConfigUserPasswordMinLength()}")
                return false
            } else if (requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text!!.length < localData.getConfigUserPasswordMinLength()!!) {
                requireView().findViewById<RelativeLayout>(R.id.nextInfo).visibility = View.VISIBLE
                showMessage(showProblem, "minlength", "${localData.getConfigUserPasswordMinLength()}")
                return false
            } else if (requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text!!.length > localData.getConfigUserPasswordMaxLength()!!) {
                requireView().findViewById<RelativeLayout>(R.id.nextInfo).visibility = View.VISIBLE
                showMessage(showProblem, "maxlength", "${localData.getConfigUserPasswordMaxLength()}")
                return false
            } else if (requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text.toString() != requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text.toString()) {
                requireView().findViewById<RelativeLayout>(R.id.nextInfo).visibility = View.VISIBLE
                // A mismatch uses its own localized key and a direct toast instead of showMessage,
                // so no length value is appended.
                if (showProblem) showToastMessage(localData.getStringForLayoutByKey("password_confirmation"))
                return false
            } else {
                requireView().findViewById<RelativeLayout>(R.id.nextInfo).visibility = View.GONE
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Builds the toast text from the validation text for key plus a space and the first argument.
     * With no arguments, a one-element fallback array keeps values[0] readable. Example: key
     * "minlength" with "8" gives getPWDValidation("minlength") followed by " 8".
     */
    private fun showMessage(isShow: Boolean, key: String, vararg args: String) {
        val values = if (args.isEmpty()) arrayOf("") else args
        if (isShow) showToastMessage(localData.getPWDValidation(key) + " " + values[0])
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Submits without validating again; this relies on the button being enabled only after
            // checkPwd(false) passed.
            R.id.next -> setNewPwd()
            R.id.showPwd -> {
                // The toggle always updates the old-password field. The new and confirmation
                // fields change only when non-empty; empty ones pick up the type later through
                // their watchers.
                showPassword = !showPassword
                requireView().findViewById<ImageView>(R.id.showPwd).setImageResource(if (showPassword) R.drawable.icon_show_pwd_active else R.drawable.icon_show_pwd_inactive)
                val hiddenPwdType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                val visiblePwdType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                inputType = if (showPassword) visiblePwdType else hiddenPwdType
                if (inputType != (requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).inputType)) {
                    requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).inputType = inputType
                    requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).setSelection(requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd).text!!.length)
                }
                if (requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text!!.length > 0) {
                    if (inputType != (requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).inputType)) {
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).inputType =
                                if (!showPassword) hiddenPwdType else visiblePwdType
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).setSelection(requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd).text!!.length)
                    }
                }
                if (requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text!!.length > 0) {
                    if (inputType != (requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).inputType)) {
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).inputType = if (!showPassword) hiddenPwdType else visiblePwdType
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).setSelection(requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm).text!!.length)
                    }
                }
            }
            R.id.info -> {
                // Shows the password rules held in localData as a snackbar.
                showSnackbar(localData.getPwdInfoData())
            }
        }
    }

    /**
     * The icon animation starts before the request and is stopped in both result and cancelDialog.
     * The confirmation value is sent along with the old and new values, and the user id comes from
     * the stored user data.
     */
    private fun setNewPwd() {
        startAnimationForIcon()
        enqueue(client.updateUserPwd(
                UserStorage.getInstance()!!.userData!!.id,
                UpdatePwdRequest(
                        Utils.getStringEditText(requireView().findViewById<LocalizedTextInputEditText>(R.id.oldPwd)),
                        Utils.getStringEditText(requireView().findViewById<LocalizedTextInputEditText>(R.id.newPwd)),
                        Utils.getStringEditText(requireView().findViewById<LocalizedTextInputEditText>(R.id.pwdConfirm)))
        ), object : RestFactory.CallbackResponse<RegistrationResponse?>() {
            override fun result(data: RegistrationResponse?) {
                cancelProgressDialog()
                stopAnimationForIcon()
                // Only an explicit isSuccess of true counts as success. A null or failed response
                // stops the animation and leaves the screen open with its fields intact.
                if (data?.isSuccess == true) {
                    // The response carries a new access token and user record, which replace the
                    // stored ones before the user is returned to the previous screen.
                    UserStorage.getInstance()!!.token = data.accessToken.value
                    UserStorage.getInstance()!!.saveUserData(data.user)
                    showSnackbar(getStringForLayoutByKey("password_success"))
                    fragmentManager?.popBackStack()
                }
            }

            // Covers the cancelled path, so the icon animation does not keep running when the
            // dialog is dismissed.
            override fun cancelDialog() {
                super.cancelDialog()
                stopAnimationForIcon()
            }
        }
        )
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_change_pwd
    }

    companion object {
        /**
         * Takes no arguments; the screen reads everything it needs from its views, localData and
         * UserStorage.
         */
        fun newInstance(): ChangePwdFragment {
            return ChangePwdFragment()
        }
    }
}
