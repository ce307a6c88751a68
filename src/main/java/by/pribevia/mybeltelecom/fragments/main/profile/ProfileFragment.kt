/*
 * Shows the signed-in user's profile (name, phone, email, news push switch) and links to the
 * password, secure, archive and logout actions. onViewCreated reads the user from UserStorage into
 * the user field, fills the views through applyDataForUser and routes every click to onClick. Each
 * edit opens a dialog whose result is sent with enqueue, and on success the change is written to
 * both the user field and UserStorage.userData before the views are refreshed. A phone change
 * takes two steps: changePhone asks the server to send a code, then showCodeDialog confirms it.
 * The push switch is handled by onCheckedChanged, which sends the new value to the server and
 * flips the switch back if the request fails.
 */
package by.pribevia.mybeltelecom.fragments.main.profile

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import br.com.sapereaude.maskedEditText.MaskedEditText

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.activities.SplashActivity
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.ChangePhoneProfileFragmentDialog
import by.pribevia.mybeltelecom.dialogs.ProfileInputFragmentDialog
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.email.EmailInputFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.requests.ChangePhoneConfirmRequest
import by.pribevia.mybeltelecom.rest.models.requests.ChangePhoneRequest
import by.pribevia.mybeltelecom.rest.models.requests.LogoutRequest
import by.pribevia.mybeltelecom.rest.models.response.RegistrationResponse
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils

import com.google.firebase.messaging.FirebaseMessaging

import okhttp3.ResponseBody

/**
 * Acts as both the click listener for the profile rows and the checked-change listener for the
 * push switch, so both kinds of event come back into this fragment.
 */
class ProfileFragment : BaseAnimatedFragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    override fun getTitle(): String? {
        return getStringForLayoutByKey("ios.profile_menu")
    }

    /**
     * Runs each time the fragment becomes visible, so the profile item is checked again in the
     * navigation drawer after returning from a pushed screen.
     */
    override fun onStart() {
        super.onStart()

        baseActivity.navigationView.setCheckedItem(R.id.profile)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_profile
    }

    override fun initViews(view: View) {

    }

    private var confirmationCode = ""
    /**
     * Set from UserStorage in onViewCreated. Until then it is null, and the null-safe calls leave
     * the views at their layout defaults. The edit handlers write each change both here and to
     * UserStorage.userData.
     */
    private var user: User? = null
    /**
     * Only newInstance(Boolean) sets this to true. A fragment the framework recreates through the
     * no-argument constructor starts with false, so the secure screen is not opened again.
     */
    private var needOpenSecureScreen: Boolean = false

    companion object {
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }

        /**
         * Use this factory with true to have the fragment jump straight to the secure screen once
         * its view has been built.
         */
        fun newInstance(needOpenSecureScreen: Boolean): ProfileFragment {
            val fragment = ProfileFragment()
            fragment.needOpenSecureScreen = needOpenSecureScreen
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.cellArchive).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.nameLayout).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.emailLayout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.phoneLayout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.logout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.changePwd).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.secureLayout).setOnClickListener(this)
        // The phone field is also clickable, so tapping the masked input opens the change-phone
        // dialog instead of editing the text in place.
        requireView().findViewById<MaskedEditText>(R.id.phone)?.setOnClickListener(this)

        user = UserStorage.getInstance(mainActivity).userData

        applyDataForUser()

        // The flag is cleared before the click so that a second view creation, such as coming back
        // from the back stack, does not reopen SecureFragment. performClick goes through onClick
        // to replaceFragment.
        if (needOpenSecureScreen) {
            needOpenSecureScreen = false
            needOpenSecureScreen = false
            requireView().findViewById<LinearLayout>(R.id.secureLayout).performClick()
        }
    }

    /**
     * Public so it can be called again after a phone change. Name, phone and email are written
     * only when they are non-empty, so an empty value keeps whatever text the view already shows.
     * Any exception while filling the views is caught, and the rest of the updates are skipped.
     */
    fun applyDataForUser() {
        try {
            if (!user?.phone.isNullOrEmpty()) {
                requireView().findViewById<MaskedEditText>(R.id.phone)?.setText(
                        user?.phone)
            }

            if (!user?.email.isNullOrEmpty())
                requireView().findViewById<LocalizedTextView>(R.id.email)?.text =
                        user?.email

            if (!user?.name.isNullOrEmpty())
                requireView().findViewById<LocalizedTextView>(R.id.name)?.text =
                        user?.name

            // The email subtitle gets an extra pending suffix only when an email exists and
            // isEmailVerified() is not true.
            if (user?.email.isNullOrEmpty()) {
                requireView().findViewById<LocalizedTextView>(R.id.subInfoEmail)?.text =
                        getStringForLayoutByKey("ios.add_email")
            } else {
                requireView().findViewById<LocalizedTextView>(R.id.subInfoEmail)?.text =
                        getStringForLayoutByKey("ios.add_email") +
                                if (user?.isEmailVerified() == true) "" else {
                                    " (" + getStringForLayoutByKey("s_pending_email") + ")"
                                }
            }

            // The listener is detached before isChecked is set so this programmatic change does
            // not reach onCheckedChanged and start a server update. It is attached again after the
            // value is in place.
            requireView().findViewById<SwitchCompat>(R.id.switchViewPushEnabled)
                .setOnCheckedChangeListener(null)
            // A null user or a null push flag shows the switch as off.
            requireView().findViewById<SwitchCompat>(R.id.switchViewPushEnabled)?.isChecked =
                    user?.getIsNewsPushEnabled() ?: false
            confirmationCode = ""
            requireView().findViewById<SwitchCompat>(R.id.switchViewPushEnabled)
                .setOnCheckedChangeListener(this)
        } catch (e: Exception) {
            e.message
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Sends the stored uuid to the server. Success and failure both clear the local
            // session, refresh the home-screen widgets and restart at SplashActivity with
            // CLEAR_TASK and NEW_TASK, which drops the whole back stack. Only the success path
            // also unsubscribes from the "news." topic and cancels the progress dialog.
            R.id.logout -> {
                enqueue(
                    client.logout(LogoutRequest(UserStorage.getInstance()?.uuid)),
                    object : RestFactory.CallbackResponse<ResponseBody>() {
                        override fun result(body: ResponseBody) {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("news.")

                            cancelProgressDialog()
                            logout()

                            Utils.updateWidgets(mainActivity)
                            Utils.updateWidgetsSingleContract(mainActivity)

                            startActivity(
                                Intent(context, SplashActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }

                        // The user is signed out locally even when the server call fails, so
                        // logging out never leaves them stuck on this screen.
                        override fun showIfFailure(message: String) {
                            logout()
                            Utils.updateWidgets(mainActivity)
                            Utils.updateWidgetsSingleContract(mainActivity)
                            startActivity(
                                Intent(mainActivity, SplashActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                )
            }

            R.id.changePwd -> replaceFragment(ChangePwdFragment.newInstance(), true)

            R.id.secureLayout -> replaceFragment(
                SecureFragment(), true
            )

            R.id.cellArchive -> replaceFragment(ArchiveFragment.newInstance(), true)

            // The dialog is prefilled with the current name, or null when no user is loaded.
            R.id.nameLayout -> {
                ProfileInputFragmentDialog.newInstance(
                    getStringForLayoutByKey("ios.profile_name_title"),
                    getStringForLayoutByKey("ios.profile_change_name_description"),
                    if (user != null) user!!.name else null,
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                    16
                ).isEditableHint(true)
                    .setOnResultListener(object : BaseFragmentDialog.ResultListener<String> {
                        // The local name and the stored name change only when the response
                        // contains a user, so a response without one leaves the old name on
                        // screen.
                        override fun onResult(result: String) {
                            enqueue(
                                client.updateUser(
                                    user?.id,
                                    user?.setName(result)
                                ),
                                object : RestFactory.CallbackResponse<RegistrationResponse>() {
                                    override fun result(body: RegistrationResponse) {
                                        cancelProgressDialog()
                                        if (body.user != null) {
                                            user?.name = result
                                            UserStorage.getInstance()?.userData?.name = result
                                            requireView().findViewById<LocalizedTextView>(R.id.name)?.text =
                                                    user?.name
                                        }
                                    }
                                }
                            )
                        }
                    })
                    .show(fragmentManager)
            }

            // The row and the phone field inside it open the same dialog, so tapping either one
            // starts the same two-step change.
            R.id.phoneLayout,
            R.id.phone -> {
                ChangePhoneProfileFragmentDialog.newInstance(
                    getStringForLayoutByKey("ios.profile_change_phone_title"),
                    getStringForLayoutByKey("new_phone")
                ).setOnResultListener(object : BaseFragmentDialog.ResultListener<ChangePhoneRequest> {
                    override fun onResult(request: ChangePhoneRequest) {
                        changePhone(request)
                    }
                }).show(fragmentManager)
            }

            // While email two-factor authentication is on, the email cannot be changed here, so a
            // toast is shown instead of opening EmailInputFragment.
            R.id.emailLayout -> {
                if (user?.isEmail2faEnabled == true) {
                    showToastMessage(getStringForLayoutByKey("mobile.email_change_2fa"))
                } else {
                    replaceFragment(R.id.container, EmailInputFragment().newInstance(), true)
                }
            }
        }
    }

    /**
     * Acts only for the push switch, and only while it is shown, so a change made while the view
     * is hidden is not sent. The flag goes to the server as 1 or 0. For example, turning the
     * switch on sends 1, and on success subscribes to "news." followed by the current localization
     * and to every public channel.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        try {
            val id = buttonView?.id
            when {
                id == R.id.switchViewPushEnabled && buttonView?.isShown == true -> {
                    enqueue(
                        client.updateUser(
                            user?.id,
                            user?.setIsNewsPushEnabled(if (isChecked) 1 else 0)
                        ),
                        object : RestFactory.CallbackResponse<RegistrationResponse>() {
                            override fun result(body: RegistrationResponse) {
                                try {
                                    cancelProgressDialog()
                                    if (body.user != null) {
                                        // The value is applied again to the local and stored user
                                        // once the server accepts it. Setting the switch to the
                                        // state it already has does not fire the listener, because
                                        // CompoundButton only notifies on a real change.
                                        user?.setIsNewsPushEnabled(if (isChecked) 1 else 0)
                                        UserStorage.getInstance()?.userData?.setIsNewsPushEnabled(if (isChecked) 1 else 0)
                                        requireView().findViewById<SwitchCompat>(R.id.switchViewPushEnabled)
                                            ?.isChecked =
                                                user?.getIsNewsPushEnabled()!!

                                        if (isChecked)
                                            FirebaseMessaging.getInstance()
                                                .subscribeToTopic("news." + localData.getLocalization())
                                        else
                                            FirebaseMessaging.getInstance()
                                                .unsubscribeFromTopic("news." + localData.getLocalization())



                                        // Public channels are subscribed or unsubscribed together
                                        // with the news topic, so one switch controls every push
                                        // topic the user holds.
                                        if (UserStorage.getInstance()?.userData?.public_channels != null)
                                            UserStorage.getInstance()!!.userData!!.public_channels!!.forEach {
                                                if (isChecked)
                                                    FirebaseMessaging.getInstance()
                                                        .subscribeToTopic(it)
                                                else
                                                    FirebaseMessaging.getInstance()
                                                        .unsubscribeFromTopic(it)
                                            }
                                    }
                                } catch (e: Exception) {
                                    e.message
                                }
                            }

                            // On failure the switch is inverted back to its state before the tap,
                            // with the listener detached meanwhile so the revert does not send
                            // another request. For example, switching on, then a failed call,
                            // leaves the switch off and the listener attached again.
                            override fun showIfFailure(message: String) {
                                super.showIfFailure(message)
                                try {
                                    requireView().findViewById<SwitchCompat>(R.id.switchViewPushEnabled)
                                        ?.setOnCheckedChangeListener(null)
                                    requireView().findViewById<SwitchCompat>(R.id.switchViewPushEnabled)
                                        ?.isChecked =
                                            !requireView().findViewById<SwitchCompat>(R.id.switchViewPushEnabled)
                                                .isChecked
                                    requireView().findViewById<SwitchCompat>(R.id.switchViewPushEnabled)
                                        ?.setOnCheckedChangeListener(this@ProfileFragment)
                                } catch (e: Exception) {
                                    e.message
                                }
                            }
                        }
                    )
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Sets the back button to the black menu icon and makes the title black for this screen.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.ic_left_menu_black)
        baseActivity.setTitleColorBlack()
    }

    /**
     * The code dialog opens only when the server reports isSuccess. Any other result leaves the
     * phone unchanged, with no further step here.
     */
    private fun changePhone(request: ChangePhoneRequest) {
        enqueue(
            client.changePhone(request),
            object : RestFactory.CallbackResponse<StatusResponse>() {
                override fun result(body: StatusResponse) {
                    cancelProgressDialog()
                    if (body.isSuccess) {
                        showCodeDialog(request)
                    }
                }
            }
        )
    }

    /**
     * The request is passed along so its phone number can go into ChangePhoneConfirmRequest
     * together with the entered code.
     */
    fun showCodeDialog(request: ChangePhoneRequest) {
        ProfileInputFragmentDialog.newInstance(
            getStringForLayoutByKey("ios.profile_change_phone_title"),
            getStringForLayoutByKey("title_code_b"),
            "******",
            InputType.TYPE_CLASS_TEXT,
            true
        )
            .setOnResultListener(object : BaseFragmentDialog.ResultListener<String> {
                override fun onResult(result: String) {
                    enqueue(
                        client.changePhoneConfirm(ChangePhoneConfirmRequest(request.phone, result)),
                        object : RestFactory.CallbackResponse<RegistrationResponse>() {
                            override fun result(body: RegistrationResponse) {
                                cancelProgressDialog()

                                Utils.hideKeyboard(mainActivity)
                                // On success the returned user is saved, the phone is set in both
                                // copies, the token is replaced with the response's accessToken,
                                // and applyDataForUser redraws the screen. On failure the dialog
                                // opens again with the same request, with no limit on retries.
                                if (body.isSuccess) {
                                    showSnackbar(getStringForLayoutByKey("phone_success"))
                                    UserStorage.getInstance()?.saveUserData(body.user)
                                    user?.phone = request.phone
                                    UserStorage.getInstance()?.userData?.phone = request.phone
                                    UserStorage.getInstance()?.token = body.accessToken.value
                                    applyDataForUser()
                                } else {
                                    showCodeDialog(request)
                                }
                            }
                        }
                    )
                }
            }).show(fragmentManager)
    }

    /**
     * Clears the session held in UserStorage. Both the success and the failure branch of the
     * logout request call this before restarting at the splash screen.
     */
    private fun logout() {
        UserStorage.getInstance()?.logout()
    }

    /**
     * Leaving this screen is not animated, and the fragment is not animated when it is first
     * inserted.
     */
    override fun isDisabledAnimationForExit(): Boolean = true

    override fun isAnimatedForFirstInsert(): Boolean = false
}
