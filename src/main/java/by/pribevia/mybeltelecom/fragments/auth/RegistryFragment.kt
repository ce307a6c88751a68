/*
 * Collects a phone number for registration. The number is a dial-code prefix picked in a country
 * dialog plus the digits typed into a masked field. When it validates, the screen moves to
 * CaptchaFragment with CHECK_CODE. The prefix is kept in currentPrefNumber and the region in
 * loginActivity.country; the picker listener updates both and isNumberValid reads both, so
 * validation follows the last picked country. The continue button and the keyboard Done action
 * both go through sendPhoneData, which either navigates or shows an error that the next edit
 * hides.
 */
package by.pribevia.mybeltelecom.fragments.auth

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import br.com.sapereaude.maskedEditText.MaskedEditText

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.dialogs.CustomCountryDialogFragment
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.CHECK_CODE
import by.pribevia.mybeltelecom.utils.extentions.isGone
import by.pribevia.mybeltelecom.utils.extentions.isInvisible
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener

import com.mukesh.countrypicker.CountryPickerListener

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import unnamed.afterTextChangedAction

class RegistryFragment : BaseAnimatedFragment() {

    companion object {
        /**
         * Keeps the phone in a plain field rather than in fragment arguments; onViewCreated writes
         * it into the phone field as its last step, so the empty default leaves the field blank.
         */
        fun newInstance(phone: String = ""): RegistryFragment {
            val fragment = RegistryFragment()
            fragment.phone = phone
            return fragment
        }
    }

    /**
     * Holds the dial code without a plus sign and serves both as the prefix of the sent number and
     * as the country field's mask.
     */
    var currentPrefNumber = "375"
    private var phone: String = ""

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        showBackButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        requireView().findViewById<LocalizedTextView>(R.id.bt_continue)?.setSafeOnClickListener { sendPhoneData() }
        requireView().findViewById<LocalizedTextView>(R.id.bt_login)?.setSafeOnClickListener {
            replaceFragment(
                by.pribevia.my.R.id.container,
                LoginFragment.newInstance(),
                true
            )
        }

        // Done takes the same path as the continue button, and any exception is printed and
        // swallowed; returning true for every action means the keyboard never gets its own
        // handling.
        requireView().findViewById<MaskedEditText>(R.id.phoneEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    sendPhoneData()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            true
        }

        // On each edit, the title is made invisible (keeping its space) while the unmasked input
        // is empty, and any shown error is hidden.
        requireView().findViewById<MaskedEditText>(R.id.phoneEditText).afterTextChangedAction {
            requireView().findViewById<LocalizedTextView>(R.id.txt_title)
                .isInvisible(requireView().findViewById<MaskedEditText>(R.id.phoneEditText).rawText.isEmpty())

            requireView().findViewById<LocalizedTextView>(R.id.txt_phone_error).isGone(true)
        }

        requireView().findViewById<MaskedEditText>(R.id.phoneEditText)
            .setOnFocusChangeListener { _, hasFocus ->
                requireView().findViewById<LinearLayout>(R.id.lnr_phone).setBackgroundResource(
                    if (hasFocus) R.drawable.bg_blue_corners_input
                    else R.drawable.bg_gray_corners
                )
            }

        requireView().findViewById<MaskedEditText>(R.id.edt_country_register).setSafeOnClickListener {
            val fragment = CustomCountryDialogFragment.newInstance("")
            fragment?.setListener(CountryPickerListener { name, code, dialCode, flagDrawableResID ->
                currentPrefNumber = dialCode
                try {

                    // Maps the dial code to a region; for example, 375 gives "BY", which makes
                    // isNumberValid pass true as its first argument. A non-numeric code is
                    // swallowed here, leaving the old country while currentPrefNumber has already
                    // changed.
                    loginActivity.country = PhoneNumberUtil.createInstance(baseActivity).getRegionCodeForCountryCode(
                        dialCode.toInt()
                    )
                } catch (e: NumberFormatException) {
                    e.message
                }

                // Rebuilds the mask from the new code, for example "375#"; isNumberValid later
                // passes this field's text.
                requireView().findViewById<MaskedEditText>(R.id.edt_country_register)?.setMask("$currentPrefNumber#")
                fragment.dismiss()
            })
            fragment?.show(childFragmentManager, "COUNTRY_PICKER")
        }

        Utils.showKeyboardForView(requireActivity(), requireView().findViewById(R.id.phoneEditText))

        // Runs after all listeners are attached, so the restored phone goes through the same field
        // handlers as typed input.
        requireView().findViewById<MaskedEditText>(R.id.phoneEditText).setText(phone)
    }

    override fun getLayoutRes() = R.layout.fragment_auth_registry

    override fun initViews(view: View) {
    }

    private fun sendPhoneData() {
        if (isNumberValid()) {
            // The prefix 375 and raw digits 291234567 give 375291234567; any "+" in either part is
            // stripped.
            val preparedPhoneNumber = "${currentPrefNumber}${requireView().findViewById<MaskedEditText>(R.id.phoneEditText).rawText}".replace("+","")
            
            replaceFragment(
                CaptchaFragment.newInstance(
                    preparedPhoneNumber
                    , CHECK_CODE
                ), true
            )

        } else {
            // Shows the error text, using the "ios.title_phone_b" key when nothing was typed and
            // "invalid_tel" otherwise.
            requireView().findViewById<LocalizedTextView>(R.id.txt_phone_error).isGone(false)
            requireView().findViewById<LocalizedTextView>(R.id.txt_phone_error).text =
                getStringForLayoutByKey(
                    if (requireView().findViewById<MaskedEditText>(R.id.phoneEditText).rawText.isEmpty()) {
                        "ios.title_phone_b"
                    } else "invalid_tel")
        }
    }

    private fun isNumberValid(): Boolean {
        // Validation depends on the picked country (Belarus or not), the prefix, the unmasked
        // digits and the country field's text.
        return Utils.validateUsingLibPhoneNumber(
            loginActivity.country == "BY",
            currentPrefNumber,
            requireView().findViewById<MaskedEditText>(R.id.phoneEditText).rawText,
            requireContext(),
            requireView().findViewById<MaskedEditText>(R.id.edt_country_register).text.toString()
        )
    }
}
