/*
 * Shows a captcha image for a phone number, counts down its lifetime, and sends the typed answer
 * to one of two server calls. getCaptcha loads an image and its key into data and restarts the
 * timer from the response's ttl. registerViaCaptcha sends the phone, the typed text and that key
 * to the forgot flow or the registration flow, depending on type. A successful reply opens
 * CodeFragment; a failure shows the message and loads a fresh captcha. When the countdown reaches
 * zero, the Timer thread posts a back navigation to the UI thread.
 */
package by.pribevia.mybeltelecom.fragments.auth

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.requests.CaptchaRequest
import by.pribevia.mybeltelecom.rest.models.requests.CheckPhoneRequest
import by.pribevia.mybeltelecom.rest.models.response.CaptchaResponse
import by.pribevia.mybeltelecom.rest.models.response.CodeForgotResponse
import by.pribevia.mybeltelecom.rest.models.response.CodeResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.CHANGE_PWD
import by.pribevia.mybeltelecom.utils.extentions.FORGOT_PWD_CODE
import by.pribevia.mybeltelecom.utils.extentions.isGone
import by.pribevia.mybeltelecom.utils.extentions.isInvisible
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener
import unnamed.afterTextChangedAction
import java.util.Timer
import java.util.TimerTask

class CaptchaFragment : BaseAnimatedFragment() {
    /**
     * Latest captcha response; every reload replaces it, and its key goes with each answer.
     */
    var data: CaptchaResponse? = null
    /**
     * Set by newInstance; it is sent to both captcha calls and passed on to CodeFragment.
     */
    var phone: String = ""
    /**
     * Seconds remaining; the Timer thread lowers it by one on each tick.
     */
    private var timeLeft = 0
    private var timer: Timer? = null
    private var moveBack = false
    /**
     * Chooses the endpoint: FORGOT_PWD_CODE or CHANGE_PWD uses forgotViaCaptcha, and any other
     * value uses registerViaCaptcha.
     */
    private var type = 0

    companion object {
        /**
         * Writes phone and type straight into the new instance's fields before it is attached.
         */
        fun newInstance(phone: String, type: Int): CaptchaFragment {
            val fragment = CaptchaFragment()
            fragment.phone = phone
            fragment.type = type
            return fragment
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_auth_captcha

    override fun initViews(view: View) {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.icon_back)
        showBackButton()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val inches = Utils.getScreenSizeInches(requireActivity())
        // The bottom view gets true when the screen measures 5.5 inches or more: a 6.1 inch screen
        // passes true, a 5.0 inch one false.
        requireView().findViewById<View>(R.id.view_bottom_extended_captcha).isGone(inches >= 5.5f)
        // The field is cleared before the reload, so an answer to the old image isn't sent with
        // the new key.
        requireView().findViewById<LocalizedTextView>(R.id.bt_update_captcha)?.setSafeOnClickListener {
            requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_captcha).setText("")
            getCaptcha()
        }
        requireView().findViewById<LocalizedTextView>(R.id.bt_continue)?.setSafeOnClickListener {
            registerViaCaptcha()
        }
        // The first captcha is requested as soon as the view exists, behind the progress dialog.
        getCaptcha()

        // Each edit hides the error, and the title stays invisible while the field is empty.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_captcha).afterTextChangedAction {
            requireView().findViewById<LocalizedTextView>(R.id.txt_error).isGone(true)
            requireView().findViewById<LocalizedTextView>(R.id.txt_title).isInvisible(Utils.getLine(requireView().findViewById(R.id.edt_captcha)).isEmpty())
        }

        // The Done key submits the answer; returning true consumes every editor action, not only
        // Done.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_captcha).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    registerViaCaptcha()
                } catch (e: Exception) {
                }
            }
            true
        }

        // The frame around the input takes the blue background while focused and the gray one
        // otherwise.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_captcha).setOnFocusChangeListener { v, hasFocus ->
            (requireView().findViewById<LinearLayout>(R.id.lnr_symbols)).setBackgroundResource(if (hasFocus) R.drawable.bg_blue_corners_input else R.drawable.bg_gray_corners)
        }

        Utils.showKeyboardForView(requireActivity(), requireView().findViewById(R.id.edt_captcha))
    }

    override fun onResume() {
        super.onResume()
        (requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_captcha)).setText("")
    }

    /**
     * Requests a captcha for phone; a result stores it, draws it and restarts the countdown, and a
     * failure only shows a toast.
     */
    private fun getCaptcha() {
        showProgressDialog()
        val body = CheckPhoneRequest(phone)
        enqueue(
                getClient().getCaptcha(body),
                object : RestFactory.CallbackResponse<CaptchaResponse>() {
                    override fun result(data: CaptchaResponse) {
                        try {
                            cancelProgressDialog()
                            this@CaptchaFragment.data = data
                            try {
                                // The image comes as a data URI; keep only the Base64 part after the comma
                                val img = data!!.img!!
                                // For "prefix,XYZ" the comma is at 6, so 7 onward gives "XYZ";
                                // with no comma indexOf returns -1 and the whole string is kept.
                                val base64 = img.substring(img.indexOf(",") + 1)
                                val bitmap = Utils.convertBase64toBitmap(base64)
                                requireView().findViewById<ImageView>(R.id.iv_captcha)?.setImageBitmap(bitmap)
                                // Each new image restarts the countdown from its own ttl.
                                startTimer(data.ttl)
                            } catch (ex: Exception) {
                                ex.message
                            }
                        } catch (e: Exception) {
                            e.message
                        }
                    }

                    // On failure no timer starts, and the image and key already shown stay in
                    // place.
                    override fun showIfFailure(message: String) {
                        cancelProgressDialog()
                        try {
                            showToastMessageCenter(message)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
    }

    private fun registerViaCaptcha() {
        // Answers shorter than three characters are rejected locally: "ab" shows the error, "abc"
        // is sent.
        if (Utils.getLine(requireView().findViewById(R.id.edt_captcha)).isEmpty() || Utils.getLine(requireView().findViewById(R.id.edt_captcha)).length < 3) {
            requireView().findViewById<LocalizedTextView>(R.id.txt_error).isGone(false)
            requireView().findViewById<LocalizedTextView>(R.id.txt_error).text = getStringForLayoutByKey("input_symbols_captcha")
        } else {
            showProgressDialog()
            try {
                if (type == FORGOT_PWD_CODE || type == CHANGE_PWD) {

                    // Needs the key of a loaded captcha; data!! throws if none has arrived, and
                    // the outer catch absorbs it and closes the progress dialog.
                    val body = CaptchaRequest(phone, Utils.getLine(requireView().findViewById(R.id.edt_captcha)), data!!.key)
                    enqueue(getClient().forgotViaCaptcha(body), object : RestFactory.CallbackResponse<CodeForgotResponse>() {
                        override fun result(d: CodeForgotResponse) {
                            try {
                                cancelProgressDialog()
                                // Only the exact status "ok" counts as success; any other status
                                // is treated as a wrong answer.
                                if (d.status == "ok") {
                                    // Sets type to 1 and passes it to CodeFragment together with
                                    // registration_code.
                                    type = 1
                                    replaceFragment(by.pribevia.my.R.id.container, CodeFragment.newInstance(d.registration_code, phone, type), true)
                                } else {
                                    requireView().findViewById<LocalizedTextView>(R.id.txt_error).isGone(false)
                                    requireView().findViewById<LocalizedTextView>(R.id.txt_error).text = getStringForLayoutByKey("seems_input_wrong_captcha")
                                }
                            } catch (ex: Exception) {
                                ex.message
                            }
                        }

                        override fun showIfFailure(message: String) {
                            cancelProgressDialog()
                            try {
                                requireView().findViewById<LocalizedTextView>(R.id.txt_error).isGone(false)
                                requireView().findViewById<LocalizedTextView>(R.id.txt_error).text = message
                                // After a failure a new captcha is fetched, so the next attempt
                                // answers a new image and key.
                                getCaptcha()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                } else {

                    val body = CaptchaRequest(phone, Utils.getLine(requireView().findViewById(R.id.edt_captcha)), data!!.key)
                    enqueue(getClient().registerViaCaptcha(body), object : RestFactory.CallbackResponse<CodeResponse>() {
                        override fun result(d: CodeResponse) {
                            try {
                                cancelProgressDialog()
                                if (d.status == "ok") {
                                    // Sets type to 0 and passes it to CodeFragment together with
                                    // confirmation_code.
                                    type = 0
                                    replaceFragment(by.pribevia.my.R.id.container, CodeFragment.newInstance(d.confirmation_code, phone, type), true)
                                } else {
                                    requireView().findViewById<LocalizedTextView>(R.id.txt_error).isGone(false)
                                    requireView().findViewById<LocalizedTextView>(R.id.txt_error).text = getStringForLayoutByKey("seems_input_wrong_captcha")
                                }
                            } catch (ex: Exception) {
                                ex.message
                            }
                        }

                        override fun showIfFailure(message: String) {
                            cancelProgressDialog()
                            try {
                                requireView().findViewById<LocalizedTextView>(R.id.txt_error).isGone(false)
                                requireView().findViewById<LocalizedTextView>(R.id.txt_error).text = message
                                // As in the forgot flow, a failure loads a new captcha after
                                // showing the message.
                                getCaptcha()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                // Only exceptions thrown while the request is built land here; errors inside the
                // callbacks are caught there.
                cancelProgressDialog()
                e.printStackTrace()
            }
        }
    }

    /**
     * One tick of the countdown; the Timer runs it once per second.
     */
    inner class UpdateTimerTask : TimerTask() {
        override fun run() {
            // Example with ttl 3: the ticks at 1, 2 and 3 s display 2000, 1000 and 0 ms, and the
            // tick at 4 s finds zero and times out.
            if (timeLeft <= 0) {
                // Runs on the Timer thread; timeout posts the back navigation to the UI thread.
                timeout()
                // Cancelling the task stops further ticks, so timeout runs once per countdown.
                cancel()
            } else {
                timeLeft--
                updateTimerText(timeLeft * 1000L)
            }
        }
    }

    /**
     * Cancels any earlier Timer so only one countdown runs; the first tick comes after 1 s and the
     * rest every second.
     */
    private fun startTimer(timeL: Int) {
        timer?.let {
            timer?.cancel()
        }
        timer = Timer()
        timeLeft = timeL
        timer?.schedule(UpdateTimerTask(), 1000, 1000)
    }

    private fun cancelTimer() {
        timer?.let {
            timer?.cancel()
        }
    }

    private fun updateTimerText(left: Long) {
        // Views may only be changed on the UI thread, and this is called from the Timer thread.
        runOnUIThread(Runnable {
            try {
                requireView().findViewById<LocalizedTextView>(R.id.txt_timer)?.visibility = View.VISIBLE
                requireView().findViewById<LocalizedTextView>(R.id.txt_timer)?.text = Utils.UIFormatStringDateMMSS(left)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    private fun timeout() {
        runOnUIThread(Runnable {
            try {
                // Closes the screen when the captcha expires; if this throws, for example when
                // requireActivity finds no activity, moveBack is set instead.
                requireActivity().onBackPressed()
            } catch (e: Exception) {
                moveBack = true
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the Timer here ends ticks and timeouts once the fragment is destroyed.
        cancelTimer()
    }
}
