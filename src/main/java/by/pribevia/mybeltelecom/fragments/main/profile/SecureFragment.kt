/*
 * Shows the user's two-factor settings and lets a switch turn email 2FA on or off. onViewCreated
 * loads the stored user into the user field and fills the phone and email views. onResume sets the
 * switch from that user and only then attaches this fragment as its listener. A toggle reaches
 * onCheckedChanged, which either rejects the change with a snackbar or sends enable2FAEmail. On
 * the server's status "sent", CodeFragment opens for code confirmation; on "ok", updateUser is
 * sent and the returned user is saved to UserStorage.
 */
package by.pribevia.mybeltelecom.fragments.main.profile

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.appcompat.widget.SwitchCompat

import br.com.sapereaude.maskedEditText.MaskedEditText

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.auth.CodeFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.requests.FARequest
import by.pribevia.mybeltelecom.rest.models.response.FAResponse
import by.pribevia.mybeltelecom.rest.models.response.RegistrationResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.extentions.TWO_FA_DISABLE_EMAIL

class SecureFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Snapshot of the stored user taken in onViewCreated; every later check and request reads this
     * object, and the code assumes it is non-null once the switch can fire.
     */
    private var user: User? = null
    /**
     * Holds the last confirmation code the server returned; stays empty until a "sent" response
     * carries one, and a later null code keeps the previous value.
     */
    private var confirmationCode = ""


    override fun getLayoutRes() = R.layout.fragment_secure

    override fun getTitle() = getStringForLayoutByKey("two_fa_title")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before onResume, which reads the user's flag to set the switch.
        user = UserStorage.getInstance(mainActivity).userData

        // The phone and email views are filled only when the value is non-empty, so blank values
        // leave the layout's defaults.
        if (!TextUtils.isEmpty(user?.phone)) {
            requireView().findViewById<MaskedEditText>(R.id.phone2FA)?.setText(user?.phone)
        }

        if (!TextUtils.isEmpty(user?.email)) {
            requireView().findViewById<LocalizedTextView>(R.id.email2FA)?.text = user?.email
        }
    }

    override fun initViews(view: View?) {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
    }

    override fun onStart() {
        super.onStart()
        baseActivity.navigationView.setCheckedItem(R.id.profile)
    }

    override fun onResume() {
        super.onResume()
        // The listener is detached while the switch is set from the saved flag; otherwise
        // restoring the state would count as a user toggle and send a request. A null user shows
        // the switch as off.
        requireView().findViewById<SwitchCompat>(R.id.switchEmail2FA)
            .setOnCheckedChangeListener(null)
        requireView().findViewById<SwitchCompat>(R.id.switchEmail2FA)?.isChecked =
            user?.isEmail2faEnabled ?: false
        requireView().findViewById<SwitchCompat>(R.id.switchEmail2FA)
            .setOnCheckedChangeListener(this)
    }

    /**
     * Handles switch toggles: users whose email is verified send the new state to the server, and
     * all others see a message while the switch is flipped back.
     */
    override fun onCheckedChanged(v: CompoundButton?, isChecked: Boolean) {
        try {
            if (v?.id == by.pribevia.my.R.id.switchEmail2FA) {
                if (user!!.isEmailVerified()) {
                    enqueue(
                        client.enable2FAEmail(FARequest(isChecked)),
                        object : RestFactory.CallbackResponse<FAResponse>() {
                            // Branches on the server status: "sent" moves to code entry, "ok"
                            // applies the change, and any other status only shows a generic error.
                            override fun result(data: FAResponse) {
                                try {
                                    val message: String
                                    when (data.status) {
                                        "sent" -> {
                                            if (data.confirmation_code != null) {
                                                // The code is kept in the field so the value reaches
                                                // CodeFragment even when a later response omits it.
                                                confirmationCode = data.confirmation_code!!
                                            }
                                            // Opens code entry with the user's phone, the
                                            // disable-email mode constant and the stored code; the
                                            // final true argument is passed through to
                                            // replaceFragment.
                                            replaceFragment(
                                                by.pribevia.my.R.id.container,
                                                CodeFragment.newInstanceSecure(
                                                    user!!.phone,
                                                    TWO_FA_DISABLE_EMAIL,
                                                    confirmationCode
                                                ),
                                                true
                                            )
                                            message =
                                                getStringForLayoutByKey("mobile.two_fa_for_disable_email")

                                        }
                                        "ok" -> {
                                            message =
                                                getStringForLayoutByKey("mobile.two_fa_enabled")
                                            val switch2FA =
                                                requireView().findViewById<SwitchCompat>(R.id.switchEmail2FA)
                                            // The switch is set to the requested state with the
                                            // listener removed, so this programmatic change does
                                            // not re-enter onCheckedChanged and send another
                                            // request.
                                            switch2FA.setOnCheckedChangeListener(null)
                                            switch2FA.isChecked = isChecked
                                            switch2FA.setOnCheckedChangeListener(this@SecureFragment)

                                            // The new state is sent as 1 for on and 0 for off; the
                                            // second argument is whatever setIsEmail2faEnabled
                                            // returns on the local user.
                                            enqueue(
                                                client.updateUser(
                                                    user?.id,
                                                    user?.setIsEmail2faEnabled(if (!isChecked) 0 else 1)
                                                ),
                                                object :
                                                    RestFactory.CallbackResponse<RegistrationResponse>() {
                                                    override fun result(data: RegistrationResponse) {
                                                        cancelProgressDialog()
                                                        // The server's user replaces the stored copy, but
                                                        // the switch below is set from this fragment's own
                                                        // user object rather than from data.user.
                                                        UserStorage.getInstance()?.userData =
                                                            data.user
                                                        user?.let { user ->
                                                            requireView().findViewById<SwitchCompat?>(
                                                                R.id.switchEmail2FA
                                                            )
                                                                ?.isChecked =
                                                                user.isEmail2faEnabled
                                                        }
                                                    }
                                                }
                                            )
                                        }
                                        else -> {
                                            message = getStringForLayoutByKey("unknown_error")
                                        }
                                    }
                                    showSnackbar(message)
                                } catch (e: Exception) {
                                    e.message
                                }
                            }
                        }
                    )
                    // Unchecking is reverted right away, so the switch still shows enabled while
                    // the server request is pending.
                    if (!isChecked) {
                        requireView().findViewById<SwitchCompat>(R.id.switchEmail2FA)?.isChecked =
                            !isChecked
                    }
                } else {
                    // A null or empty email gets its own message, and the method returns so the
                    // "verify email" message is not shown as well.
                    if (user!!.email == null || (user!!.email != null && user!!.email!!.isEmpty())) {
                        showSnackbar(getStringForLayoutByKey("mobile.two_fa_email_empty"))
                        requireView().findViewById<SwitchCompat>(R.id.switchEmail2FA)?.isChecked =
                            !isChecked
                        return
                    }
                    // The email exists but is not verified; the user is asked to verify it, and
                    // the toggle is undone.
                    showSnackbar(getStringForLayoutByKey("mobile.two_fa_email_verify"))
                    requireView().findViewById<SwitchCompat>(R.id.switchEmail2FA)?.isChecked =
                        !isChecked
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()
    }
}
