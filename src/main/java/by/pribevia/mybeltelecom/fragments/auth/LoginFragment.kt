/*
 * Drives the sign-in screen: the user picks a country dial prefix, types a phone number and
 * password, and the fragment validates them and posts a login request. The sign-in button and the
 * keyboard's Done action both run loginWithCheck, which calls login only when the phone and
 * password checks pass. The login result goes one of three ways: a two-factor code screen that
 * calls login again with the code, a blocked-account captcha screen, or storing the token and
 * loading the user before opening MainActivity. The country picker writes currentPrefNumber and
 * loginActivity.country, and both validation and the sent phone number read them.
 */
package by.pribevia.mybeltelecom.fragments.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.dialogs.CustomCountryDialogFragment
import by.pribevia.mybeltelecom.fcm.MBTFirebaseInstanceIdService
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.pusher
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.requests.LoginRequest
import by.pribevia.mybeltelecom.rest.models.response.LoginResponse
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.FORGOT_PWD_CODE
import by.pribevia.mybeltelecom.utils.extentions.isGone
import by.pribevia.mybeltelecom.utils.extentions.isInvisible
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener

import com.google.firebase.iid.FirebaseInstanceId
import com.mukesh.countrypicker.CountryPickerListener

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import kotlinx.android.synthetic.main.fragment_auth_login.*

import unnamed.afterTextChangedAction

class LoginFragment : BaseAnimatedFragment() {

    private lateinit var country: String
    /**
     * Dial prefix without a plus sign, replaced by the country picker; it is prepended to the raw
     * digits, so "375" and "291234567" are sent as "375291234567".
     */
    var currentPrefNumber = "375"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        showBackButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps the keyboard open on entry; a successful login switches it to hidden again.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val inchesSize = Utils.getScreenSizeInches(requireActivity())

        // Screens of 5.5 inches or more hide the extended bottom view, and smaller screens show
        // it.
        if (inchesSize >= 5.5) view_bottom_extended.isGone(true)
        else view_bottom_extended.isGone(false)


        bt_login?.apply {
            setSafeOnClickListener {
                loginWithCheck()
            }
        }

        txt_forgot?.apply {
            setSafeOnClickListener {
                // The recovery and registration screens get only the raw digits, without the dial
                // prefix.
                replaceFragment(
                    by.pribevia.my.R.id.container,
                    RecoveryPasswordFragment.newInstance(edt_phone_login.rawText),
                    true
                )
            }
        }
        txt_register?.apply {
            setSafeOnClickListener {
                replaceFragment(
                    by.pribevia.my.R.id.container,
                    RegistryFragment.newInstance(edt_phone_login.rawText),
                    true
                )
            }
        }


        edt_country_login?.setSafeOnClickListener {

            val dialog = CustomCountryDialogFragment.newInstance("")
            dialog?.setListener(object : CountryPickerListener {
                override fun onSelectCountry(
                    name: String?, code: String?,
                    dialCode: String, flagDrawableResID: Int
                ) {

                    // Stored before the region lookup, so the prefix changes even if the lookup
                    // below fails.
                    currentPrefNumber = dialCode

                    // Maps the numeric dial code to a region code, for example 375 to "BY"; a
                    // non-numeric code throws and leaves the previous country unchanged.
                    try {
                        loginActivity.country =
                            PhoneNumberUtil.createInstance(baseActivity).getRegionCodeForCountryCode(dialCode.toInt())
                    } catch (e: NumberFormatException) {
                        e.message
                    }

                    // Rebuilds the country field's mask from the newly chosen prefix.
                    edt_country_login?.mask = "$currentPrefNumber#"

                    dialog?.dismiss()
                }
            })

            dialog?.show(childFragmentManager, "COUNTRY_PICKER")
        }

        // The floating label is hidden while the field is empty, and any phone error is cleared on
        // every edit.
        edt_phone_login.afterTextChangedAction {
            txt_title.isInvisible(edt_phone_login.rawText.isEmpty())
            txt_phone_error.isGone(true)
        }

        edt_password_login.afterTextChangedAction {
            txt_title_pwd.isInvisible(Utils.getLine(edt_password_login).isEmpty())
            txt_pwd_error.isGone(true)
            // The eye icon is grey only while there is text and it is masked; otherwise it uses
            // the lighter colour.
            Utils.setTint(
                bt_eye_pwd,
                if (Utils.getLine(edt_password_login).isNotEmpty() && edt_password_login.transformationMethod != null)
                    R.color.textColorGrey else R.color.ACAFB8
            )
        }

        edt_phone_login.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Done starts the login, and every action, handled or not, is reported as consumed
                // by returning true.
                when (actionId) {

                    EditorInfo.IME_ACTION_DONE -> {
                        try {
                            loginWithCheck()
                            return true
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                return true
            }
        })

        edt_phone_login.onFocusChangeListener = object :
            View.OnFocusChangeListener {
            override fun onFocusChange(
                v: View,
                hasFocus: Boolean
            ) {

                lnr_phone.setBackgroundResource(if (hasFocus) R.drawable.bg_blue_corners_input else R.drawable.bg_gray_corners)

            }
        }

        edt_password_login.onFocusChangeListener = object :
            View.OnFocusChangeListener {
            override fun onFocusChange(
                v: View,
                hasFocus: Boolean
            ) {

                lnr_pwd.setBackgroundResource(if (hasFocus) R.drawable.bg_blue_corners_input else R.drawable.bg_gray_corners)

            }
        }

        bt_eye_pwd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // An empty password is not toggled; only the icon colour is reset.
                if (Utils.getLine(edt_password_login).isEmpty()) {

                    Utils.setTint(bt_eye_pwd, R.color.ACAFB8)
                    return
                }

                // A null transformation shows the password as plain text, so each click swaps
                // between masked and visible.
                edt_password_login.transformationMethod =
                    if (edt_password_login.transformationMethod == null) PasswordTransformationMethod() else null

                Utils.setTint(bt_eye_pwd, if (edt_password_login.transformationMethod != null) R.color.textColorGrey else R.color.ACAFB8)

                // Moves the caret back to the end of the password after its display changes.
                edt_password_login.setSelection(Utils.getLine(edt_password_login).length)

            }
        })

        Utils.showKeyboardForView(requireActivity(), edt_phone_login)

    }


    override fun getLayoutRes(): Int = R.layout.fragment_auth_login
    override fun initViews(view: View) {}

    private fun loginWithCheck() {
        // Both checks run before they are combined, so the phone and password errors can show
        // together.
        val isCheckPhone = checkPhone()
        val isCheckPwd = checkPwd()

        if (isCheckPhone && isCheckPwd) {
            val phoneForSend = currentPrefNumber + edt_phone_login.rawText.trim()
            val password = Utils.getLine(edt_password_login)
            // The first attempt sends no confirmation code; the two-factor path calls login again
            // with one.
            login(phoneForSend, password, null)
        }

    }

    private fun login(phoneForSend: String, passwordForSend: String, code: String?) {

        // The progress dialog is cancelled in both the success and failure callbacks.
        showProgressDialog()
        enqueue(
            client.login(
                LoginRequest(
                    phoneForSend,
                    passwordForSend,
                    code
                )
            ), object :
                RestFactory.CallbackResponse<LoginResponse>() {

                override fun result(data: LoginResponse) {

                    cancelProgressDialog()

                    // With two-factor on and a known status, the call ends here without saving a
                    // token; only an "active" status opens the code screen.
                    if (data.two_fa && data.status != null) {
                        val check = data.confirmation_code

                        if (data.status == "active") {
                            show2FA(phoneForSend, passwordForSend, data.confirmation_code)
                        }

                        return
                    }

                    // A blocked account gets a message and is sent to the captcha-based password
                    // recovery.
                    if (data.status != null && data.status == "blocked") {

                        showSnackbar(getStringForLayoutByKey("mobile.you_are_blocked"))
                        showForgotFragment()

                        return
                    }

                    activity?.let { Utils.hideKeyboard(it) }


                    // The access token is saved before the push token is sent and before
                    // getUserData is enqueued.
                    UserStorage.getInstance()?.token = data.access_token
                    val tokenFCM = FirebaseInstanceId.getInstance().token
                    MBTFirebaseInstanceIdService.setTokenToServer(tokenFCM, activity)


                    getUserData()
                    requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                }

                // Shows the server message and then hands off to Utils.checkSessionForWriteUs, but
                // only while the fragment is added and not detaching or being removed, because
                // parentFragmentManager needs an attached fragment.
                override fun showIfFailure(message: String) {

                    cancelProgressDialog()
                    showToastMessageCenter(message)

                    try {
                        if (isAdded && !isDetached && !isRemoving) {
                            Utils.checkSessionForWriteUs(loginActivity, parentFragmentManager)
                            return
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
        })

    }

    private fun isNumberValid(): Boolean {
        // Passes whether the chosen region is Belarus, along with the prefix, the raw digits and
        // the country field's text.
        return Utils.validateUsingLibPhoneNumber(loginActivity.country == "BY", currentPrefNumber, edt_phone_login.rawText, requireContext(), edt_country_login.text.toString())

    }

    private fun show2FA(
        phoneForSend: String,
        passwordForSend: String,
        code: String?
    ) {

        // The code screen is prefilled with the server's confirmation code, or an empty string.
        // Its action calls login with the same phone and password plus the entered code, so the
        // login result handler runs again for the second step.
        val authFragment =
            CodeFragment.newInstance2faLogin(phoneForSend, passwordForSend, code).apply {
                codeLine = code ?: ""
                onCodeAction = {
                    login(phoneForSend, passwordForSend, codeLine)
                }
            }
        replaceFragment(authFragment, true)
    }

    private fun showForgotFragment() {
        val line = currentPrefNumber + edt_phone_login.rawText.trim()
        // The captcha screen gets the phone as the log-in sent it: dial prefix and raw digits.
        replaceFragment(CaptchaFragment.newInstance(line, FORGOT_PWD_CODE), true)
    }

    private fun getUserData() {
        enqueue(client.getSelfUserData(),
            object : RestFactory.CallbackResponse<User>() {
                // Saves the user, connects pusher, opens MainActivity as a non-guest, reports
                // RESULT_OK to the current activity and then calls startNewMainScreen; any
                // exception is only printed, and the user stays on this screen.
                override fun result(data: User) {
                    cancelProgressDialog()
                    try {
                        // Throws if UserStorage has no instance, and the catch below handles it.
                        UserStorage.getInstance()!!.saveUserData(data)
                        pusher.onConnect()
                        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                        startActivity(
                            Intent(activity, MainActivity::class.java)
                                .putExtra("guest", false)
                        )
                        activity?.setResult(Activity.RESULT_OK)
                        startNewMainScreen()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    /**
     * On failure, shows the phone error with the empty-field text when nothing was typed and the
     * invalid-number text otherwise.
     */
    private fun checkPhone(): Boolean {
         val valid = isNumberValid()

        if (valid) return true


        return false.also {
            txt_phone_error.isGone(false)
            txt_phone_error.text =
                getStringForLayoutByKey(if (edt_phone_login.rawText.isEmpty()) "ios.title_phone_b" else "invalid_tel")
        }

    }

    /**
     * Checks the password against the configured length limits and shows the matching message.
     * With a minimum of 6, "abc" shows the minlength text followed by 6, and an empty field shows
     * that same message.
     */
    private fun checkPwd(): Boolean {

        try {
            if (TextUtils.isEmpty(edt_password_login.text)) {

                return false.also {
                    txt_pwd_error.visibility = View.VISIBLE
                    showMessage("minlength", localData.getConfigUserPasswordMinLength().toString())
                }
            }

            if (Utils.getLine(edt_password_login).length < localData.getConfigUserPasswordMinLength()!!) {
                return false.also {
                    txt_pwd_error.visibility = View.VISIBLE
                    showMessage("minlength", localData.getConfigUserPasswordMinLength().toString())
                }
            }
            // The upper bound is inclusive: with a maximum of 20, a 20-character password passes
            // and 21 characters fail.
            if (Utils.getLine(edt_password_login).length > localData.getConfigUserPasswordMaxLength()!!) {
                return false.also {
                    txt_pwd_error.visibility = View.VISIBLE
                    showMessage("maxlength", localData.getConfigUserPasswordMaxLength().toString())
                }
            }

        } catch (e: Exception) {
            e.message
        }

        return true
    }

    private fun showMessage(key: String, vararg args: String) {
        // Falls back to one empty argument so that s[0] exists when no arguments are passed.
        val s = if (args.isEmpty()) arrayOf("") else args

        // The localized rule text is followed by a space and the first argument, for example the
        // minlength text then " 6".
        txt_pwd_error.text = localData.getPWDValidation(key) + " ${s[0]}"
    }

}
