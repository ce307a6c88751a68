/*
 * Takes a six-digit confirmation code and sends it to the server check chosen by `type`: phone
 * confirmation during registration, password recovery or change, 2FA login or enable, or disabling
 * 2FA by email or SMS. The factory methods set phone, type, code and an optional password before
 * the fragment is attached. onViewCreated wires the input field, the continue button, the keyboard
 * done action and the resend link; both submit paths go through checkCode, which rejects anything
 * that is not six characters before sendCode dispatches by type. A countdown Timer started in
 * onCreate ticks once per second off the main thread and goes back when it runs out. responseCall
 * and forgotCall double as in-flight guards, so a repeated submit does not enqueue a duplicate
 * request.
 */
package by.pribevia.mybeltelecom.fragments.auth

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.Toast
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.LoginActivity
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.fragments.FragmentUtils
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.requests.ConfirmPhoneRequest
import by.pribevia.mybeltelecom.rest.models.requests.FARequest
import by.pribevia.mybeltelecom.rest.models.requests.FARequestConfirm
import by.pribevia.mybeltelecom.rest.models.requests.ForgotCheckCodePhoneRequest
import by.pribevia.mybeltelecom.rest.models.requests.LoginRequest
import by.pribevia.mybeltelecom.rest.models.requests.RegistrationRequest
import by.pribevia.mybeltelecom.rest.models.response.ConfirmCodeResponse
import by.pribevia.mybeltelecom.rest.models.response.FAResponse
import by.pribevia.mybeltelecom.rest.models.response.LoginResponse
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.CHANGE_PWD
import by.pribevia.mybeltelecom.utils.extentions.CHECK_CODE
import by.pribevia.mybeltelecom.utils.extentions.FORGOT_PWD_CODE
import by.pribevia.mybeltelecom.utils.extentions.TWO_FA
import by.pribevia.mybeltelecom.utils.extentions.TWO_FA_DISABLE_EMAIL
import by.pribevia.mybeltelecom.utils.extentions.TWO_FA_DISABLE_SMS
import by.pribevia.mybeltelecom.utils.extentions.TWO_FA_ENABLE
import by.pribevia.mybeltelecom.utils.extentions.isGone
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener
import by.pribevia.mybeltelecom.utils.extentions.toPx
import retrofit2.Call
import unnamed.afterTextChangedAction
import java.util.Timer
import java.util.TimerTask

class CodeFragment : BaseAnimatedFragment() {
    /**
     * Compared against CHECK_CODE, FORGOT_PWD_CODE, CHANGE_PWD and the TWO_FA_* constants; a value
     * matched by no branch makes sendCode do nothing.
     */
    private var type = 0
    private var phone: String = ""
    /**
     * Prefilled by the factories and written into the field when the view is created. The text
     * watcher keeps it in sync with every edit, so TWO_FA_ENABLE's resend link restores whatever
     * was last typed.
     */
    var codeLine: String = ""
    /**
     * Non-null while a phone confirmation request is pending. sendCode only sends when it is null,
     * so every non-success path resets it to allow another attempt.
     */
    private var responseCall: Call<ConfirmCodeResponse>? = null
    /**
     * Same guard role as responseCall, but for forgotOrChangePwd.
     */
    private var forgotCall: Call<StatusResponse>? = null
    /**
     * Set only when the host is a LoginActivity; with any other host it stays null.
     */
    private var activity: LoginActivity? = null
    private var moveBack = false
    private var password: String? = null
    private var is2fa: Boolean = false
    /**
     * For TWO_FA and TWO_FA_ENABLE the entered code is handed to this callback instead of to the
     * server; if it is unset, submitting does nothing.
     */
    var onCodeAction: ((String) -> Unit)? = null

    companion object {
        /**
         * Countdown length of four minutes, restored by every startTimer call.
         */
        private const val TIMEOUT = 240 // seconds

        /**
         * A null code becomes an empty field; password stays null and is2fa stays false.
         */
        fun newInstance(code: String?, phone: String, type: Int): CodeFragment {
            val fragment = CodeFragment()
            fragment.codeLine = code ?: ""
            fragment.phone = phone
            fragment.type = type
            return fragment
        }

        /**
         * Same result as newInstance, except that a null phone is turned into an empty string.
         */
        fun newInstanceSecure(phone: String?, type: Int, code: String?): CodeFragment {
            val fragment = CodeFragment()
            fragment.phone = phone ?: ""
            fragment.type = type
            fragment.codeLine = code ?: ""
            return fragment
        }

        /**
         * Fixes type to TWO_FA and keeps the password, so resendCode2faLogin can repeat the login
         * call to have a new code sent.
         */
        @JvmStatic
        fun newInstance2faLogin(phone: String?, password: String?, initCode: String?): CodeFragment {
            val fragment = CodeFragment()
            fragment.phone = phone ?: ""
            fragment.type = TWO_FA
            fragment.password = password
            fragment.is2fa = true
            fragment.codeLine = initCode ?: ""
            return fragment
        }

    }

    /**
     * Refreshes the stored user after 2FA is disabled, then leaves the screen through the
     * activity's back handling.
     */
    private fun getUserData() {
        enqueue(client.selfUserData, object : RestFactory.CallbackResponse<User>() {
            override fun result(data: User) {
                cancelProgressDialog()
                UserStorage.getInstance()?.saveUserData(data)
                requireActivity().onBackPressed()
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginActivity) {
            activity = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The countdown starts here, before any view exists; a tick that arrives without a view is
        // caught inside updateTimerText.
        startTimer()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        showBackButton()
    }

    override fun initViews(view: View?) {}
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Both disable flows show a toggle back button and push the title down by 42 dp.
        if (type == TWO_FA_DISABLE_SMS || type == TWO_FA_DISABLE_EMAIL) {
            showToggleAndHandleBackButton()
            changeBackButtonImage(R.drawable.icon_back)
            requireView().findViewById<LocalizedTextView>(R.id.title_main)
                .setPadding(0, 42.toPx(), 0, 0)
        }
        if (type == TWO_FA || type == TWO_FA_ENABLE || type == TWO_FA_DISABLE_EMAIL) {
            requireView().findViewById<LocalizedTextView?>(R.id.title_main)?.text = getStringForLayoutByKey("mobile.enter_code_via_sms_or_email")
        } else {
            // The title becomes the localized prefix, a line break, then "+" and the phone;
            // trimIndent strips the common indentation of the raw string.
            requireView().findViewById<LocalizedTextView?>(R.id.title_main)?.text = """${getStringForLayoutByKey("ios.title_code_b")}
+$phone""".trimIndent()

        }
        requireView().findViewById<LocalizedTextView>(R.id.bt_continue)?.setSafeOnClickListener {
            val text = requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)
            checkCode(Utils.getLine(text))
        }
        var text = requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)
        // On every edit: hide the error, pass whether the field is empty to isGone for txt_title,
        // and copy the text into codeLine.
        text.afterTextChangedAction {
            requireView().findViewById<LocalizedTextView?>(R.id.txt_error)?.isGone(true)
            requireView().findViewById<LocalizedTextView?>(R.id.txt_title)
                ?.isGone(Utils.getLine(requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)).isEmpty())
            codeLine =
                Utils.getLine(requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code))
        }
        requireView().findViewById<LocalizedTextView>(R.id.send_code_again)?.setSafeOnClickListener {
            // Registration, recovery and password change resend by going back to the previous
            // screen. TWO_FA_ENABLE sends no request and only refills the field with codeLine.
            if (type == CHECK_CODE || type == FORGOT_PWD_CODE || type == CHANGE_PWD) {
                requireActivity().onBackPressed()
            } else if (type == TWO_FA) {
                resendCode2faLogin()
            } else if (type == TWO_FA_DISABLE_EMAIL) {
                resendCodeForDisableEmail()
            } else if (type == TWO_FA_DISABLE_SMS) {
                resendCodeForDisableSms()
            } else if (type == TWO_FA_ENABLE) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)?.setText(codeLine)
            }
        }
        text = requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)
        // On the done action a short code triggers a toast, and checkCode then also shows the
        // inline error. Returning true consumes every editor action, not only done.
        text?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (Utils.getLine(requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)).length != 6) {
                    showToastMessageCenter(getStringForLayoutByKey("mobile.length_of_code"))
                }
                checkCode(Utils.getLine(requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)))
            }
            true
        }
        text = requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)
        // The rounded container around the field turns blue while it has focus and gray otherwise.
        text.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                requireView().findViewById<LinearLayout>(R.id.lnr_code)
                    .setBackgroundResource(if (hasFocus) R.drawable.bg_blue_corners_input else R.drawable.bg_gray_corners)
            }

        })
        // Setting the prefilled code fires the watcher above, so codeLine and txt_title are
        // consistent before the keyboard opens.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)?.setText(codeLine)
        Utils.showKeyboardForView(requireContext(), requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code))
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_auth_code
    }

    /**
     * Restarts the countdown from TIMEOUT and closes any progress dialog that a resend opened.
     */
    fun onCodeResent() {
        showToastMessageCenter(getStringForLayoutByKey("mobile.we_resent_code"))
        startTimer()
        cancelProgressDialog()
    }

    /**
     * Repeats the login with the stored phone and password, using an empty string for a null
     * password. If the response carries confirmation_code, it is shown in a long toast 2000 ms
     * later.
     */
    private fun resendCode2faLogin() {
        enqueue(
            client.login(LoginRequest(phone, password ?: "", null)),
            object : RestFactory.CallbackResponse<LoginResponse>() {
                override fun result(data: LoginResponse) {
                    if (data.confirmation_code != null) {
                        Handler().postDelayed({
                            Toast.makeText(context, data.confirmation_code, Toast.LENGTH_LONG)
                                .show()
                        }, 2000)
                    }
                    onCodeResent()
                }
            })
    }

    private fun resendCodeForDisableEmail() {
        // Resending for a disable flow calls enable2FAEmail with FARequest(false).
        val call: Call<FAResponse> = client.enable2FAEmail(FARequest(false))
        resendCodeFor(call)
    }

    private fun resendCodeForDisableSms() {
        // SMS counterpart of resendCodeForDisableEmail, using enable2FASms.
        val call: Call<FAResponse> = client.enable2FASms(FARequest(false))
        resendCodeFor(call)
    }

    /**
     * Shared by both disable resends: opens a progress dialog, delays a toast with any returned
     * confirmation_code by 2000 ms, then restarts the countdown through onCodeResent.
     */
    private fun resendCodeFor(call: Call<FAResponse>) {
        showProgressDialog()
        enqueue(call, object : RestFactory.CallbackResponse<FAResponse>() {
            override fun result(data: FAResponse) {
                cancelProgressDialog()
                if (data.confirmation_code != null) {
                    Handler().postDelayed({
                        Toast.makeText(context, data.confirmation_code, Toast.LENGTH_LONG)
                            .show()
                    }, 2000)
                }
                onCodeResent()
            }
        })
    }

    /**
     * Example: "12345" clears both guards, shows the length error and returns false; "123456" goes
     * on to sendCode and returns true. The length check counts characters only, not digits.
     */
    private fun checkCode(s: String): Boolean {
        if (s.length != 6) {
            responseCall = null
            forgotCall = null
            requireView().findViewById<LocalizedTextView?>(R.id.txt_error)?.isGone(false)
            requireView().findViewById<LocalizedTextView>(R.id.txt_error).setText(getStringForLayoutByKey("mobile.length_of_code"))
            return false
        }
        sendCode()
        return true
    }

    private fun sendCode() {
        when (type) {
            // Sends only when no confirmation request is pending. On success the countdown stops
            // and PasswordFragment opens with the phone and the server's registration code. On
            // failure the guard resets and an error shows; the field is cleared in both cases.
            CHECK_CODE -> if (responseCall == null) {
                val otp = Utils.getLine(requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code))
                val countryISO = loginActivity.country
                responseCall =
                    client.confirmPhone(ConfirmPhoneRequest(phone, Utils.getLine(requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code))))
                showProgressDialog()
                enqueue(
                    responseCall,
                    object : RestFactory.CallbackResponse<ConfirmCodeResponse>() {
                        override fun result(data: ConfirmCodeResponse) {
                            cancelProgressDialog()
                            if (data.isSuccess) {
                                cancelTimer()
                                FragmentUtils.replaceFragment(
                                    by.pribevia.my.R.id.container, PasswordFragment.newInstance(
                                        RegistrationRequest(
                                            phone,
                                            data.registrationCode.code
                                        )
                                    ), fragmentManager, true, 2
                                )
                            } else {
                                responseCall = null
                                requireView().findViewById<LocalizedTextView?>(R.id.txt_error)
                                    ?.isGone(false)
                                requireView().findViewById<LocalizedTextView>(R.id.txt_error)
                                    .setText(getStringForLayoutByKey("ios.error_sms_code"))
                            }
                            requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)?.setText("")
                        }

                        // Transport or server failure: show the message, release the guard, then
                        // run the session check. Any exception from the check, including a null
                        // fragmentManager hitting !!, is caught and printed.
                        override fun showIfFailure(message: String) {
                            cancelProgressDialog()
                            requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)?.setText("")
                            requireView().findViewById<LocalizedTextView?>(R.id.txt_error)?.isGone(false)
                            requireView().findViewById<LocalizedTextView>(R.id.txt_error)?.text = message
                            responseCall = null
                            try {
                                Utils.checkSessionForWriteUs(loginActivity, fragmentManager!!)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    })
            }
            FORGOT_PWD_CODE, CHANGE_PWD -> forgotOrChangePwd()
            // No request is made here; the code goes to onCodeAction, and the explicit return
            // skips the rest of sendCode.
            TWO_FA, TWO_FA_ENABLE -> {
                if (onCodeAction != null) {
                    val sms = Utils.getLine(requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code))
                    onCodeAction?.invoke(sms)
                }
                return
            }

            // true selects the email confirm endpoint and false the SMS one.
            TWO_FA_DISABLE_EMAIL -> disable2FA(true);
            TWO_FA_DISABLE_SMS -> disable2FA(false);

        }
    }

    /**
     * Hides the keyboard and posts the code to the matching confirm endpoint. Status "ok" shows a
     * snackbar and calls getUserData, which leaves the screen; any other status shows the code
     * error. Exceptions while handling the response are caught and printed.
     */
    private fun disable2FA(isEmail: Boolean) {
        val sms = Utils.getLine(requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code))
        Utils.hideKeyboardFrom(baseActivity, requireView().findViewById(R.id.txt_title))
        if (isEmail) {
            enqueue(
                client.disable2FAEmailConfirm(
                    FARequestConfirm(sms)
                ), object : RestFactory.CallbackResponse<FAResponse>() {
                    override fun result(data: FAResponse) {
                        try {
                            if (data.status == "ok") {
                                showSnackbar(getStringForLayoutByKey("mobile.two_fa_for_disabled"))
                                getUserData()
                            } else {
                                requireView().findViewById<LocalizedTextView?>(R.id.txt_error)?.isGone(false)
                                requireView().findViewById<LocalizedTextView>(R.id.txt_error)?.setText(getStringForLayoutByKey("ios.error_sms_code"))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        } else {
            enqueue(
                client.disable2FASmsConfirm(
                    FARequestConfirm(sms)
                ), object : RestFactory.CallbackResponse<FAResponse>() {
                    override fun result(data: FAResponse) {
                        try {
                            if (data.status == "ok") {
                                showSnackbar(getStringForLayoutByKey("mobile.two_fa_for_disabled"))
                                getUserData()
                            } else {
                                requireView().findViewById<LocalizedTextView?>(R.id.txt_error)?.isGone(false)
                                requireView().findViewById<LocalizedTextView>(R.id.txt_error)?.setText(getStringForLayoutByKey("ios.error_sms_code"))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }
    }

    /**
     * Guarded by forgotCall. The request carries the phone, the typed code and the activity's
     * country. On success the countdown stops and PasswordFragment opens with the same three
     * values; any other result releases the guard.
     */
    private fun forgotOrChangePwd() {
        if (forgotCall == null) {
            forgotCall = client.forgotCheck(
                ForgotCheckCodePhoneRequest(phone, requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)?.let { Utils.getLine(it) }, loginActivity.country)
            )
            enqueue(forgotCall, object : RestFactory.CallbackResponse<StatusResponse>() {
                override fun result(data: StatusResponse) {
                    cancelProgressDialog()
                    if (data.isSuccess) {
                        cancelTimer()
                        // The code is read from the field before it is cleared below, so this must
                        // run before that setText("").
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)?.run {
                            Utils.getLine(this)?.let {
                                replaceFragment(
                                    by.pribevia.my.R.id.container,
                                    PasswordFragment.newInstance(phone, it, loginActivity.country),
                                    true
                                )
                            }
                        }
                    } else {
                        forgotCall = null
                    }
                    requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)?.setText("")
                }

                // The keyboard is hidden on failure, when the progress dialog appears and when it
                // is cancelled, so it never covers those dialogs.
                override fun showIfFailure(message: String) {
                    super.showIfFailure(message)
                    requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_code)?.setText("")
                    Utils.hideKeyboard(baseActivity)
                    forgotCall = null
                }

                override fun showProgressDialogCallback() {
                    super.showProgressDialogCallback()
                    Utils.hideKeyboard(baseActivity)
                }

                override fun cancelDialog() {
                    super.cancelDialog()
                    Utils.hideKeyboard(baseActivity)
                }
            })
        }
    }

    /**
     * Runs on the Timer's background thread once per second. Starting from 240, the first tick
     * sets 239 and reports 239000 ms; the tick after the value reaches 0 calls timeout and cancels
     * this task.
     */
    inner class UpdateTimerTask : TimerTask() {
        override fun run() {
            if (timeLeft <= 0) {
                timeout()
                cancel()
            } else {
                timeLeft--
                updateTimerText(timeLeft * 1000.toLong())
            }
        }
    }

    /**
     * Holds the single live countdown; startTimer replaces it and cancelTimer stops it.
     */
    private var timer: Timer? = null
    private var timeLeft = TIMEOUT

    /**
     * Cancels any earlier Timer so two countdowns never run at once, then resets to TIMEOUT; the
     * first tick comes after one second.
     */
    private fun startTimer() {
        if (timer != null) {
            timer?.cancel()
        }

        timer = Timer()
        timeLeft = TIMEOUT
        timer?.schedule(UpdateTimerTask(), 1000, 1000)
    }

    /**
     * Stopping the Timer halts further ticks, so timeout cannot fire after a successful
     * confirmation; the reference itself is kept.
     */
    private fun cancelTimer() {
        if (timer != null) {
            timer?.cancel()
        }
    }

    /**
     * Posts to the UI thread because ticks arrive from the Timer thread. The try catches
     * requireView throwing when no view exists yet or any longer.
     */
    private fun updateTimerText(time: Long) {
        runOnUIThread(Runnable {
            try {
                requireView().findViewById<LocalizedTextView>(R.id.txt_timer)?.setVisibility(View.VISIBLE)
                requireView().findViewById<LocalizedTextView>(R.id.txt_timer)?.text = Utils.UIFormatStringDateMMSS(time)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Goes back on the UI thread; if that throws, for example with no activity attached, moveBack
     * is set instead.
     */
    private fun timeout() {
        runOnUIThread(Runnable {
            try {
                requireActivity().onBackPressed()
            } catch (e: Exception) {
                moveBack = true
            }
        })
    }

    /**
     * Drops both request references, so a recreated view can submit again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()
        responseCall = null
        forgotCall = null
    }

    /**
     * The timer lives until onDestroy rather than onDestroyView, matching its start in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTimer()
    }


}
