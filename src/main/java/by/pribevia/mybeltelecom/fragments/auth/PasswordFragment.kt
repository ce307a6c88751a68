/*
 * Runs the password step for two flows: registration, where the entered password is copied into a
 * RegistrationRequest before moving to the email step, and password reset, where phone, code,
 * country and the new password are sent to the server. On a successful reset the access token is
 * stored, the user's data is loaded and saved, the pusher connects, and then either MainActivity
 * opens or the back stack returns to the profile. The continue button and the Done key on the
 * keyboard both run checkPwd first and call onClickContinue only if it passes. Text watchers keep
 * the labels, the error texts and the eye icon's tint in step with both fields.
 */
package by.pribevia.mybeltelecom.fragments.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.fragments.FragmentUtils
import by.pribevia.mybeltelecom.fragments.main.profile.ProfileFragment
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.pusher
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.requests.ForgotNewPwdRequest
import by.pribevia.mybeltelecom.rest.models.requests.RegistrationRequest
import by.pribevia.mybeltelecom.rest.models.response.ForgotSetNewPwdResponse
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.Utils.line
import by.pribevia.mybeltelecom.utils.extentions.CHANGE_PWD
import by.pribevia.mybeltelecom.utils.extentions.CHECK_CODE
import by.pribevia.mybeltelecom.utils.extentions.FORGOT_PWD_CODE
import by.pribevia.mybeltelecom.utils.extentions.isGone
import by.pribevia.mybeltelecom.utils.extentions.isInvisible
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener
import kotlinx.android.synthetic.main.fragment_auth_password.*

import unnamed.afterTextChangedAction

class PasswordFragment() : BaseAnimatedFragment() {

    /**
     * Set only by the registration factory; it stays null in the reset flow, so the safe-call
     * assignments in onClickContinue then do nothing.
     */
    private var registrationRequest: RegistrationRequest? = null
    /**
     * Selects the branch in onClickContinue: only CHECK_CODE leads to the email step, and
     * CHANGE_PWD returns to the profile after a successful reset.
     */
    var type: Int = 0
    private var phone = ""
    private var code = ""
    private var country: String? = null

    companion object {

        fun newInstance(request: RegistrationRequest): PasswordFragment {
            val  f =  PasswordFragment()
            f.registrationRequest = request
            return f
        }

        /**
         * Reset factory: stores the phone, code and country sent with the new password and sets
         * type to FORGOT_PWD_CODE, leaving registrationRequest null.
         */
        fun newInstance(phone : String, code: String, country: String): PasswordFragment {
            val  f =  PasswordFragment()
            f.phone = phone
            f.code = code
            f.country = country
            f.type = FORGOT_PWD_CODE
            return f
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        showBackButton()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_auth_password
    }

    override fun initViews(v: View) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every editor action on the confirm field, not only Done; only
        // Done triggers validation and continue.
        edt_password_confirm.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (checkPwd())
                    onClickContinue()
            }
            true
        }

        edt_password?.afterTextChangedAction {
            listenPassword()
        }
        edt_password_confirm?.afterTextChangedAction {
            listenPasswordConfirm()
        }
        bt_go?.setSafeOnClickListener {
            if(checkPwd()) {
                onClickContinue()
            }
        }
        bt_eye_pwd?.setOnClickListener {
            try {
                // With both fields empty the eye only resets its tint, and the masking is left as
                // it was.
                if (edt_password.line.isEmpty() && edt_password_confirm.line.isEmpty()) {
                    Utils.setTint(bt_eye_pwd, R.color.ACAFB8)
                    return@setOnClickListener
                }
                // A null transformation method means the text is shown in plain form, so this
                // toggles between masked and visible.
                val method = if (edt_password.transformationMethod == null) {
                    //for hide pwd
                    PasswordTransformationMethod()
                } else {
                    //for show pwd
                    null
                }
                // Both fields always get the same method, so checkTintEye can read either field to
                // learn the current state.
                edt_password.transformationMethod = method
                edt_password_confirm.transformationMethod = method

                // Grey while masked and ACAFB8 while visible, the same rule checkTintEye uses.
                Utils.setTint(bt_eye_pwd, if (edt_password.transformationMethod != null) R.color.textColorGrey else R.color.ACAFB8)
                // Places the cursor at the end of each field after the toggle.
                edt_password.setSelection(edt_password.line.length)
                edt_password_confirm.setSelection(edt_password_confirm.line.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Focus on the password field recolours its fr_login container, while the confirm field
        // recolours itself.
        edt_password?.setOnFocusChangeListener { _, hasFocus ->
            fr_login.setBackgroundResource(if (hasFocus) R.drawable.bg_blue_corners_input else R.drawable.bg_gray_corners)
        }
        edt_password_confirm?.setOnFocusChangeListener { _, hasFocus ->
            edt_password_confirm.setBackgroundResource(if (hasFocus) R.drawable.bg_blue_corners_input else R.drawable.bg_gray_corners)
        }

        // Opens the keyboard on the password field; a failure is only logged.
        try{
            Utils.showKeyboardForView(requireActivity(), edt_password)
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    private fun listenPassword() {
        // The label is made invisible rather than gone while the field is empty, and any edit
        // hides the error text.
        txt_title?.isInvisible(edt_password.line.isEmpty())
        txt_password_error?.isGone(true)
        checkTintEye()
    }

    private fun listenPasswordConfirm() {
        txt_title_password_confirm?.isInvisible(edt_password_confirm.line.isEmpty())
        txt_password_error_confirm?.isGone(true)
        checkTintEye()
    }

    /**
     * Tint rule: both fields empty gives ACAFB8, masked text gives grey, and visible text gives
     * ACAFB8.
     */
    fun checkTintEye() {
        bt_eye_pwd?.apply {
            val color = if (edt_password.line.isEmpty() && edt_password_confirm.line.isEmpty()) {
                R.color.ACAFB8
            } else if (edt_password_confirm.transformationMethod != null) {
                R.color.textColorGrey
            } else {
                R.color.ACAFB8
            }
            Utils.setTint(this, color)
        }
    }

    private fun onClickContinue() {
        // These assignments only take effect in the registration flow, where the request is passed
        // on to EmailAuthFragment.
        registrationRequest?.password = edt_password.line
        registrationRequest?.passwordConfirmation = edt_password_confirm.line

        if(type != CHECK_CODE) {
            try {
                // Sends the phone, code, both password entries and the country in one
                // ForgotNewPwdRequest.
                enqueue(client.forgotConfirmNewPwd(
                    ForgotNewPwdRequest(
                        phone,
                        code,
                        edt_password.line,
                        edt_password_confirm.line,
                        country
                    )
                ), object : RestFactory.CallbackResponse<ForgotSetNewPwdResponse>() {
                    override fun result(data: ForgotSetNewPwdResponse) {
                        data.apply {
                            // When isSuccess is false nothing further happens in this callback.
                            if (isSuccess) {
                                // The token is stored before the user-data request is queued.
                                UserStorage.getInstance()?.token = this.accessToken.value

                                enqueue(client.getSelfUserData(), object : RestFactory.CallbackResponse<User>() {
                                    override fun result(data: User) {
                                        try {
                                            cancelProgressDialog()

                                            UserStorage.getInstance()?.saveUserData(data)

                                            pusher.onConnect()

                                            // Any type except CHANGE_PWD opens MainActivity with
                                            // guest set to false, reports RESULT_OK and finishes
                                            // the host activity; CHANGE_PWD pops back to the
                                            // ProfileFragment entry instead.
                                            if (type != CHANGE_PWD) {
                                                startActivity(
                                                    Intent(baseActivity, MainActivity::class.java)
                                                        .putExtra("guest", false)
                                                )
                                                baseActivity.setResult(Activity.RESULT_OK)
                                                baseActivity.finish()
                                            } else {
                                                moveToFragmentInBackStack(ProfileFragment::class.java.simpleName)
                                            }
                                        } catch (e : Exception){
                                            e.message
                                        }
                                    }
                                })
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Only type CHECK_CODE arrives here: the container is replaced with the email step,
            // which carries the filled-in request, and the transaction is added to the back stack.
            FragmentUtils.replaceFragment(
                by.pribevia.my.R.id.container,
                EmailAuthFragment.newInstance(registrationRequest),
                fragmentManager,
                true, 2
            )
        }
    }

    /**
     * Checks run in order: empty, shorter than the minimum, longer than the maximum, then a
     * mismatch with the confirm field, and the first failure shows its message. For example, with
     * a minimum of 8, a 5-character password shows the "minlength" message with 8. A null config
     * length throws on the !! operator and is caught, so the result is false with no message
     * shown.
     */
    private fun checkPwd(): Boolean {
        try {
            if (TextUtils.isEmpty(edt_password.text)) {
                showMessage("minlength", localData.getConfigUserPasswordMinLength().toString())
                return false
            }

            if (edt_password.text!!.length < localData.getConfigUserPasswordMinLength()!!) {
                showMessage("minlength", localData.getConfigUserPasswordMinLength().toString())
                return false
            }

            if (edt_password.text!!.length > localData.getConfigUserPasswordMaxLength()!!) {
                showMessage("maxlength", localData.getConfigUserPasswordMaxLength().toString())
                return false
            }

            if (edt_password.line != edt_password_confirm.line) {
                showToastMessage(localData.getStringForLayoutByKey("password_confirmation"))
                return false
            }

            return true
        } catch (e :Exception) {
            e.printStackTrace()
        }
        return false
    }


    /**
     * Shows the localized text for the key followed by a space and the first argument, or an empty
     * string when no argument is given; for example, "maxlength" with "20" shows that text
     * followed by " 20".
     */
    private fun showMessage(key: String, vararg message: String) {
        val mess = if (message.isEmpty()) arrayOf("") else message
        showToastMessage(localData.getPWDValidation(key) + " " + mess[0])
    }
}
