/*
 * Runs a password recovery screen that takes a phone number, checks it against the chosen dial
 * code and, when it is valid, opens a captcha step with the full number and FORGOT_PWD_CODE.
 * onViewCreated sets up the buttons, the keyboard Done action, a text watcher, the focus styling
 * and the country picker. The picker writes currentPrefNumber and loginActivity.country, and
 * isNumberValid and sendPhoneData read both of them later.
 */
package by.pribevia.mybeltelecom.fragments.auth

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import br.com.sapereaude.maskedEditText.MaskedEditText

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.dialogs.CustomCountryDialogFragment
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.FORGOT_PWD_CODE
import by.pribevia.mybeltelecom.utils.extentions.isGone
import by.pribevia.mybeltelecom.utils.extentions.isInvisible
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import unnamed.afterTextChangedAction

class RecoveryPasswordFragment : BaseAnimatedFragment() {
    /**
     * Set only by newInstance and written into the phone field at the end of onViewCreated; it is
     * empty by default.
     */
    private var phone: String = ""
    /**
     * The dial code without a plus sign. The picker replaces it, and it is placed before the raw
     * input for validation and sending.
     */
    var currentPrefNumber: String = "375"

    override fun getLayoutRes() = R.layout.fragment_auth_recovery

    override fun initViews(view: View) {
    }

    companion object {
        fun newInstance(phone: String = ""): RecoveryPasswordFragment {
            return RecoveryPasswordFragment().apply { this.phone = phone }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.icon_back)
       baseActivity.setTitleColorBlack()
        showBackButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LocalizedTextView>(R.id.bt_continue)?.setSafeOnClickListener {
            sendPhoneData()
        }
        view.findViewById<LocalizedTextView>(R.id.bt_login)?.setSafeOnClickListener {
            replaceFragment(by.pribevia.my.R.id.container, LoginFragment.newInstance(), true)
        }

        view.findViewById<LocalizedTextView>(R.id.txt_register)?.setSafeOnClickListener {
            replaceFragment(by.pribevia.my.R.id.container, RegistryFragment.newInstance(), true)
        }

        // Returns true for every action, so each editor action is consumed. Only Done submits, and
        // any exception from sendPhoneData is caught and printed here.
        view.findViewById<MaskedEditText>(R.id.phoneEditText).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            sendPhoneData()
                        } catch(e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return true
                }
            }
        )

        view.findViewById<MaskedEditText>(R.id.phoneEditText)
            .afterTextChangedAction {
                // The title becomes invisible, keeping its space, while the unmasked input is
                // empty. The error is hidden on every edit, so an old message clears as the user
                // types.
                view.findViewById<LocalizedTextView>(R.id.txt_title).isInvisible(view.findViewById<MaskedEditText>(R.id.phoneEditText).rawText.isEmpty())
                view.findViewById<LocalizedTextView>(R.id.txt_phone_error).isGone(true)
            }

        view.findViewById<MaskedEditText>(R.id.phoneEditText).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                view.findViewById<LinearLayout>(R.id.lnr_phone).setBackgroundResource(if (hasFocus) R.drawable.bg_blue_corners_input else R.drawable.bg_gray_corners)
            }
        })

        view.findViewById<MaskedEditText>(R.id.edt_country_register).setSafeOnClickListener {
            val picker = CustomCountryDialogFragment.newInstance( "")
            if (picker != null) {
                picker.setListener { _, _, dialCode, _ ->
                        currentPrefNumber = dialCode
                        try {
                            // dialCode.toInt throws on non-digit input; the exception is
                            // swallowed, and country stays as it was while currentPrefNumber has
                            // already changed.
                            loginActivity.country = PhoneNumberUtil.createInstance(baseActivity as Context)
                                .getRegionCodeForCountryCode(dialCode.toInt())
                        } catch (e: NumberFormatException) {
                            e.message
                        }

                        // The mask becomes the dial code followed by "#", so a dialCode of "48"
                        // gives "48#".
                        getView()?.findViewById<MaskedEditText>(R.id.edt_country_register)?.let { editText ->
                            editText.mask = (currentPrefNumber + "#")
                        }

                    picker.dismiss()

                }
            }
            picker?.show(childFragmentManager, "COUNTRY_PICKER")
        }

        // The keyboard is requested before the field is prefilled with the phone from newInstance.
        Utils.showKeyboardForView(requireActivity(), view.findViewById<MaskedEditText>(R.id.phoneEditText))
        view.findViewById<MaskedEditText>(R.id.phoneEditText).setText(phone)
    }

    private fun isNumberValid(): Boolean {
        // The Belarus flag depends only on the activity's country being exactly "BY".
        val isBelarus = loginActivity.country == "BY"
        val prefNumber = currentPrefNumber
        val phoneNumber = requireView().findViewById<MaskedEditText>(R.id.phoneEditText).rawText
        val context = requireContext()
        // The country is passed as the field's displayed text, not its raw text.
        val country = requireView().findViewById<MaskedEditText>(R.id.edt_country_register).text.toString()

        return Utils.validateUsingLibPhoneNumber(isBelarus, prefNumber, phoneNumber, context,country)
    }

    private fun sendPhoneData() {
        if (isNumberValid()) {
            // Joins the dial code and the raw input, then removes every "+": prefix "375" with
            // input "291234567" gives "375291234567".
            val phone =
                ("" + (currentPrefNumber) +
                        (requireView().findViewById<MaskedEditText>(R.id.phoneEditText).rawText)).replace(
                    "+",
                    ""
                )
            // Unlike the login and register buttons, this call names no container id.
            replaceFragment(CaptchaFragment.newInstance(phone, FORGOT_PWD_CODE), true)
        }else{
            // The error is shown first, then filled: an empty input gets the "ios.title_phone_b"
            // text, and any other invalid input gets "invalid_tel".
            requireView().findViewById<LocalizedTextView>(R.id.txt_phone_error).isGone(false)
            requireView().findViewById<LocalizedTextView>(R.id.txt_phone_error).setText(getStringForLayoutByKey(if(requireView().findViewById<MaskedEditText>(R.id.phoneEditText).rawText.isEmpty()) "ios.title_phone_b" else "invalid_tel"))
        }
    }

}
