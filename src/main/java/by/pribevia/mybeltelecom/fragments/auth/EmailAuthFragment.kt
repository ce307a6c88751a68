/*
 * Collects an optional e-mail during registration, sends the registration request handed in by the
 * factory and, on success, stores the session and opens the main screen. The companion factory
 * must set the request before the fragment is shown. While the user types, the view callbacks
 * toggle the title, the error label and the input background, and both buttons lead into
 * registration(). That method copies a valid e-mail into the request, shows a check-email snackbar
 * and enqueues the call. The response callback either saves the token and user, registers for push
 * and finishes the host activity, or runs the write-us session check on failure.
 */
package by.pribevia.mybeltelecom.fragments.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fcm.MBTFirebaseInstanceIdService
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.pusher
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.requests.RegistrationRequest
import by.pribevia.mybeltelecom.rest.models.response.RegistrationResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.isGone
import by.pribevia.mybeltelecom.utils.extentions.isInvisible
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener
import com.google.firebase.iid.FirebaseInstanceId
import unnamed.afterTextChangedAction

class EmailAuthFragment : BaseAnimatedFragment() {

    /**
     * Set only by newInstance and passed to client.registration as it stands, even when it is
     * null.
     */
    private var registrationRequest: RegistrationRequest? = null

    override fun getLayoutRes() = R.layout.fragment_auth_email

    override fun initViews(view: View) {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        showBackButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The floating title stays invisible while the field is empty and appears once text is
        // typed; any edit also hides an error shown by Done.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_email).afterTextChangedAction {
            requireView().findViewById<LocalizedTextView>(R.id.txt_title).isInvisible(Utils.getLine(requireView().findViewById(R.id.edt_email)).isEmpty())

            requireView().findViewById<LocalizedTextView>(R.id.txt_error).isGone(true)
        }

        // Done needs a valid e-mail; otherwise it shows the error and sends nothing.
        requireView().findViewById<LocalizedTextView>(R.id.bt_done).setSafeOnClickListener {
            if (Utils.isValidEmail(Utils.getStringEditText(requireView().findViewById(R.id.edt_email))))
                registration()
            else
                requireView().findViewById<LocalizedTextView>(R.id.txt_error).isGone(false)
        }

        // Skip starts the same registration whatever the field holds.
        requireView().findViewById<LocalizedTextView>(R.id.bt_pass).setSafeOnClickListener {
            registration()
        }

        // Blue rounded background while the field has focus, gray otherwise.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_email).setOnFocusChangeListener { _, hasFocus ->
            requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_email).setBackgroundResource(
                if (hasFocus) R.drawable.bg_blue_corners_input else R.drawable.bg_gray_corners)
        }

        // Opens the keyboard on the e-mail field as soon as the view exists.
        Utils.showKeyboardForView(requireActivity(), requireView().findViewById(R.id.edt_email))
    }

    private fun registration() {

        // Checked again because Skip reaches here without validation; an empty or invalid e-mail
        // leaves the request's email unchanged and shows no snackbar, yet the request is still
        // sent below.
        if (Utils.isValidEmail(Utils.getStringEditText(requireView().findViewById(R.id.edt_email)))) {

            if (registrationRequest != null)
                registrationRequest?.email = Utils.getStringEditText(requireView().findViewById(R.id.edt_email))


            showSnackbar("""
                ${getStringForLayoutByKey("s_check_email")}
                ${getStringForLayoutByKey("mobile.s_check_email_description")}
                """.trimIndent())

        }

        // Runs on both paths, so registration happens with or without an e-mail.
        enqueue(client.registration(registrationRequest),
                object : RestFactory.CallbackResponse<RegistrationResponse>() {
                    override fun result(data: RegistrationResponse) {
                        try {
                            // Dismissed before checking isSuccess, so the dialog closes on an
                            // unsuccessful response too.
                            cancelProgressDialog()
                            if (data.isSuccess) {
                                // The token is stored before the push token is sent and the pusher
                                // connects. A null accessToken throws here and is caught below, so
                                // none of the later steps run.
                                UserStorage.getInstance()?.token = data.accessToken!!.value
                                UserStorage.getInstance()?.saveUserData(data.user)

                                MBTFirebaseInstanceIdService.setTokenToServer(FirebaseInstanceId.getInstance().token, context)
                                pusher.onConnect()

                                // The keyboard is hidden before the activity switch so it does not
                                // stay open over the next screen.
                                requireActivity().window.setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                                Utils.hideKeyboard(baseActivity as Activity)

                                // The extra marks the user as registered rather than a guest.
                                startActivity(Intent(context, MainActivity::class.java).putExtra("guest", false))

                                // RESULT_OK is set before finish so the activity that started this
                                // screen learns that registration succeeded.
                                baseActivity.setResult(Activity.RESULT_OK)
                                baseActivity.finish()
                            }
                        } catch (e : Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun showIfFailure(message: String) {
                        // The parent shows the failure message first; the session check follows.
                        // If loginActivity or fragmentManager is null, the exception is caught and
                        // only logged.
                        super.showIfFailure(message)
                        try {
                            Utils.checkSessionForWriteUs(loginActivity!!,
                                    fragmentManager!!)
                        } catch (e : Exception) {
                            e.printStackTrace()
                        }
                    }
                }
        )
    }

    companion object {

        /**
         * Use this instead of the constructor, so registrationRequest is set before registration()
         * can run.
         */
        fun newInstance(registrationRequest: RegistrationRequest?): EmailAuthFragment {
            val fragment = EmailAuthFragment()
            fragment.registrationRequest = registrationRequest

            return fragment
        }
    }
}
