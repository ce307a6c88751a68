/*
 * Collects a contact name and a 9-digit phone number for an AddNewServiceRequest and sends it to
 * the server. newInstance stores the request and the guest flag. onViewCreated prefills both
 * fields from the stored user, then attaches text watchers that copy each edit into the same
 * request and re-check whether sending is allowed. onClick sends that request through the regular
 * or the guest endpoint, shows a confirmation dialog, and opens the main screen when it closes.
 * The request must be set before the view is created, because both the prefill and the watchers
 * write into it.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.requests.AddNewServiceRequest
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.ui.BackPressedListener
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.utils.Utils

class EnableServiceShortFragment : BaseFragment(), View.OnClickListener, BackPressedListener {
    /**
     * Creates a fresh fragment and sets its request and guest flag, so a caller needs some
     * existing instance to call it.
     */
    fun newInstance(data: AddNewServiceRequest, isGuest: Boolean): EnableServiceShortFragment {
        val enableServiceFragment = EnableServiceShortFragment()
        enableServiceFragment.data = data
        enableServiceFragment.isGuest = isGuest
        return enableServiceFragment
    }

    /**
     * This is the single request object that the prefill and both watchers change and onClick
     * sends. Because it is lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: AddNewServiceRequest
    /**
     * Only onClick reads this, to pick which client method sends the request.
     */
    var isGuest: Boolean = false

    override fun onStart() {
        super.onStart()
        baseActivity.setTitleColorBlack()
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        // This listener is set here and cleared in onStop, so the activity routes back presses to
        // this fragment only between start and stop.
        baseActivity.backPressedListener = this
        baseActivity.navigationView.setCheckedItem(R.id.add_service)
    }

    override fun getLayoutRes(): Int =
        R.layout.fragment_enable_service_short

    /**
     * Nothing is wired here; listeners and prefill are set up in onViewCreated.
     */
    override fun initViews(view: View) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching it, and the container adds it later.
        return inflater.inflate(getLayoutRes(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Utils.hideKeyboard(baseActivity)

        view.findViewById<Button>(R.id.bt_send_csa_short).setOnClickListener(this)

        // A phone shorter than 9 characters makes substring receive a negative index and throw.
        // The catch then prints the exception, and the button check below is skipped. For example,
        // phone "375291234567" keeps "291234567" and stores phoneNum "375291234567".
        val user = UserStorage.getInstance(baseActivity).userData
        if (user != null) {
            try {
                if (user.name != null) {
                    view.findViewById<LocalizedTextInputEditText>(R.id.edtFIOShort)
                        .setText(user.name)
                    // The name goes into both contactName and fname, and the name watcher does the
                    // same.
                    data.contactName = user.name
                    data.fname = user.name ?: ""
                }

                if (user.phone != null) {
                    // The field holds the last 9 digits, the 375 country code is prepended
                    val phone = (user.phone ?: "").substring(
                        user.phone?.length!! - 9
                    )
                    data.phoneNum = "375$phone"
                    view.findViewById<EditText>(R.id.edtPhoneExtraShort).setText(phone)
                }
                // This button check runs before the watchers are attached below, so the setText
                // calls above do not trigger them.
                checkForChangeColorButton()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        view
            .findViewById<LocalizedTextInputEditText>(R.id.edtFIOShort)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    // The typed name is the contact name, as the stored user name is above.
                    data.contactName = p0.toString()
                    data.fname = p0.toString()
                    checkForChangeColorButton()
                }

                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })


        view
            .findViewById<EditText>(R.id.edtPhoneExtraShort)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(phone: Editable?) {
                    // Only input of exactly 9 characters is validated and copied. At any other
                    // length, phoneNum keeps its previous value, but the button check still turns
                    // sending off.
                    if (phone != null && phone.length == 9) {
                        if (Utils.isValidPhone("375$phone", baseActivity)) {
                            data.phoneNum = "375$phone"
                            view
                                .findViewById<EditText>(R.id.edtPhoneExtraShort)
                                .error = null
                        } else {
                            // On a failed validation, a localized string is shown as the field
                            // error. data.phoneNum keeps whatever value it had before.
                            view
                                .findViewById<EditText>(R.id.edtPhoneExtraShort)
                                .error =
                                LocalData.getStringForLayoutByKey("ios.error_sms_code")
                        }
                    }
                    // This runs after every edit of any length, so the button state always follows
                    // the visible text.
                    checkForChangeColorButton()
                }

                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

            })
    }

    /**
     * The button is enabled only when the name has at least 2 characters and the phone is exactly 9
     * digits that pass validation.
     * Returns that state. It uses view!!, so it may run only while the view exists.
     */
    private fun checkForChangeColorButton(): Boolean {
        // The check reads the fields' current text, not data. Because of this, the button follows
        // what is on screen even when data holds older values.
        val fio =
            view!!.findViewById<LocalizedTextInputEditText>(R.id.edtFIOShort).text.toString()
        val phone = view!!.findViewById<EditText>(R.id.edtPhoneExtraShort).text.toString()
        // A name of at least 2 characters plus a 9-digit phone are needed. For example, "Al" and
        // "291234567" pass only if isValidPhone accepts "375291234567".
        return if (fio.isNotEmpty() && fio.length > 1 && phone.isNotEmpty() && phone.length == 9 &&
            Utils.isValidPhone("375$phone", baseActivity)
        ) {
            // The button becomes accent-colored and clickable. The else branch makes it gray and
            // disabled.
            view!!.findViewById<Button>(R.id.bt_send_csa_short)
                .setBackgroundResource(R.color.colorAccent)
            view!!.findViewById<Button>(R.id.bt_send_csa_short).isClickable = true
            view!!.findViewById<Button>(R.id.bt_send_csa_short).isEnabled = true
            true
        } else {
            view!!.findViewById<Button>(R.id.bt_send_csa_short).setBackgroundResource(R.color.gray)
            view!!.findViewById<Button>(R.id.bt_send_csa_short).isClickable = false
            view!!.findViewById<Button>(R.id.bt_send_csa_short).isEnabled = false
            false
        }
    }

    /**
     * Back is always allowed from this screen.
     */
    override fun isBackCanBePressed() = true

    override fun onClick(v: View?) {
        when (v?.id) {
            by.pribevia.my.R.id.bt_send_csa_short -> {
                try {
                    // Both endpoints receive the same request object. Only isGuest decides which
                    // one is called.
                    val call = if (!isGuest) client.addNewService(data) else client.addNewServiceGuest(
                        data
                    )
                    // Only the success path is handled by this callback.
                    enqueue(call, object : RestFactory.CallbackResponse<StatusResponse>() {

                        override fun result(data: StatusResponse) {
                            // cancelDialog runs before the confirmation dialog is shown.
                            cancelDialog()

                            InfoFragmentDialog
                                .newInstance(
                                    getStringForLayoutByKey("service_request_send_1"),
                                    getStringForLayoutByKey("service_request_send_2"),
                                    false
                                )
                                .setOnResultListener(object :
                                    BaseFragmentDialog.ResultListener<Any> {
                                    override fun onResult(data: Any?) {
                                        // Any dialog result, including null, leads to the main
                                        // screen.
                                        Utils.openMainScreen(baseActivity)
                                    }
                                })
                                .show(fragmentManager)
                        }
                    })
                } catch (e: Exception) {
                    e.message
                }
            }
        }
    }

    override fun getTitle(): String =
        getStringForLayoutByKey("ios.menu_add_service")

    override fun onStop() {
        super.onStop()
        // Clearing the listener stops back presses from reaching this fragment once it is no
        // longer started.
        baseActivity.backPressedListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        baseActivity.setTitleColorBlack()
        hideToggleBackButton()
        // Hiding the keyboard and restoring the resize soft-input mode happen only when
        // mainActivity is not null.
        mainActivity?.let {
            Utils.hideKeyboard(it)
            it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

}
