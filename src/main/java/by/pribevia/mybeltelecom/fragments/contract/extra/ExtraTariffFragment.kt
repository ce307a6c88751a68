/*
 * Shows the connect screen for one extra service of a contract: its price, description and public
 * contract terms, then a form where the user enters a password, plus a phone number for
 * "virtual_number", to request the service. newInstance must set extraService and extraName before
 * the view is built, because onViewCreated, onClick and validation all read them. Taps on "enable"
 * hide the main panel and show the form, and isNeedBackPressed reverses that. Text watchers on
 * both fields re-run passValidation and rebind the final button, which posts the request through
 * the REST client and leaves the screen on success.
 */
package by.pribevia.mybeltelecom.fragments.contract.extra

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.fragments.contract.base.BaseContractsFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.requests.ExtraTariffs
import by.pribevia.mybeltelecom.rest.models.response.ExtraService
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener

class ExtraTariffFragment : BaseContractsFragment(), View.OnClickListener {
    /**
     * Copied from extraService's name in newInstance. It chooses the icon, the password hint and
     * the validation rules.
     */
    var extraName: String? = null
    var extraService: ExtraService? = null
    /**
     * Plain text of the first term, set in onViewCreated only when the terms list is non-empty. It
     * is read when lnrPublicContract is tapped.
     */
    var textPublicContract: String? = null

    companion object {
        /**
         * Sets the fields directly on the new instance rather than through an arguments Bundle. A
         * null extra leaves both fields null.
         */
        fun newInstance(extra: ExtraService?): ExtraTariffFragment {
            val fragment = ExtraTariffFragment()
            fragment.run {
                extraService = extra
                extraName = extra?.name
            }
            return fragment
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes every item, so no options menu entries appear even though onViewCreated calls
        // setHasOptionsMenu(true).
        menu.clear()
    }

    override fun getTitle(): String {
        // The service name is used as the lookup key for the localized title. "connect_tariff" is
        // the key when there is no service or name.
        return getStringForLayoutByKey(extraService?.name ?: "connect_tariff")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        contractDetailsActivity.hideHeader()
        requireView().findViewById<LocalizedTextView>(R.id.txtEnable).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lnrPublicContract).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lnrMore).setOnClickListener(this)
        // Shows the price with a decimal comma, so "12.50" becomes "12,50". It falls back to "0,0"
        // when the service, tariff or price is null.
        requireView().findViewById<TextView>(R.id.txtIndividualPriceNumber).text = extraService?.tariff?.individual_price?.replace(".", ",")?:"0,0"
        // toString on a null description yields the literal "null", which is what the next line
        // tests for.
        val info = extraService?.tariff?.description.toString()
        if (info != "null") {
            val textRemoveHtml = Utils.stripHtml(info)
            requireView().findViewById<TextView>(R.id.txtExtraInfo).text = textRemoveHtml

            try {
                // Show the "more" link when the description is cut off at ten lines
                requireView().findViewById<TextView>(R.id.txtExtraInfo).postDelayed({
                    // The delayed check can run after the view is destroyed, and requireView would
                    // then throw. Returning early avoids that.
                    if (this@ExtraTariffFragment.view == null) return@postDelayed
                    // Only text laid out at exactly 10 lines is checked; any other line count
                    // leaves the link hidden.
                    if (requireView().findViewById<TextView>(R.id.txtExtraInfo)?.lineCount?:0 == 10) {
                        // If the text the TextView laid out differs from the full stripped
                        // description, ignoring case, the description was cut. In that case the
                        // "more" row and its divider are revealed.
                        if (!requireView().findViewById<TextView>(R.id.txtExtraInfo)?.layout?.text.toString().equals(textRemoveHtml, ignoreCase = true)) {
                            requireView().findViewById<LinearLayout>(R.id.lnrMore)?.visibility = View.VISIBLE
                            requireView().findViewById<View>(R.id.lineMore)?.visibility = View.VISIBLE
                        }
                    }
                }, 200)
            } catch (e: Exception) {
                e.message
            }
        } else {
            requireView().findViewById<TextView>(R.id.txtExtraInfo).text = localData.getStringForLayoutByKey("no_data")
        }

        // The !! throws a NullPointerException when extraService, tariff or terms is null. An
        // empty list hides the public contract row and its divider.
        if (extraService?.tariff?.terms?.isNotEmpty()!!) {
            // Only the first term's ru text is used. A null text becomes the string "null" here.
            textPublicContract = extraService?.tariff?.terms?.get(0)?.texts?.ru.toString()
            textPublicContract = if (textPublicContract != "null") {
                // Html.fromHtml turns the markup into plain text for the info screen.
                Html.fromHtml(textPublicContract.toString()).toString()
            } else {
                localData.getStringForLayoutByKey("no_data")
            }
            requireView().findViewById<LinearLayout>(R.id.lnrPublicContract).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.lineExtra2).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.lnrPublicContract).visibility = View.GONE
            requireView().findViewById<View>(R.id.lineExtra2).visibility = View.GONE
        }

        // Picks the icon by service name. Any other name gives 0, which leaves the ImageView with
        // no image.
        val res = when (extraName) {
            "virtual_number" -> {
                R.drawable.ic_virtual_number
            }
            "smart_zala" -> {
                // Only smart_zala replaces the default hint under the form.
                requireView().findViewById<LocalizedTextView>(R.id.txtHintZala).text = localData.getStringForLayoutByKey("smart_zala_psw")
                R.drawable.icon_zala_smart_blue
            }
            "free_wifi" -> {
                R.drawable.ic_free_wifi_blue
            }
            else -> {
                0
            }
        }
        requireView().findViewById<ImageView>(R.id.imgExtraTariff).setImageResource(res)

        // The field holds the 9 digits after the country code. At exactly 9 characters, "375" is
        // prefixed and the number is checked: an invalid number sets an error, a valid one clears
        // it. Other lengths leave any error as it was. Every change re-evaluates the final button.
        requireView().findViewById<EditText>(R.id.edtPhoneExtra).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.length == 9) {
                        if (!Utils.isValidPhone("375$s", contractDetailsActivity)) {
                            requireView().findViewById<EditText>(R.id.edtPhoneExtra).error = LocalData.getStringForLayoutByKey("ios.error_sms_code")
                        } else {
                            requireView().findViewById<EditText>(R.id.edtPhoneExtra).error = null
                        }
                    }
                }
                changeStateFinalSend()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Each password edit re-runs validation so the final button's color and action follow the
        // input.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edtPwdExtra).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                changeStateFinalSend()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Returns true when it consumed the back press. That is the case when the main panel is
     * hidden: it shows the main panel again and hides the password form. It returns false when the
     * main panel is already visible.
     */
    fun isNeedBackPressed(): Boolean {
        return if (requireView().findViewById<LinearLayout>(R.id.lnrMainTariff)?.visibility == View.GONE) {
            requireView().findViewById<LinearLayout>(R.id.lnrMainTariff)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.lnrTariffPassword)?.visibility = View.GONE
            true
        } else {
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // The header is hidden again on every resume, not only when the view is created.
        contractDetailsActivity.hideHeader()
    }

    override fun onClick(v: View?) {
        // The hint text for the form is chosen by service name, with a fixed Russian string for
        // any other name.
        val text = when {
            extraService?.name == "smart_zala" -> {
                localData.getStringForLayoutByKey("smart_zala_info")
            }
            extraService?.name == "virtual_number" -> {
                localData.getStringForLayoutByKey("virtual_number_info")
            }
            extraService?.name == "free_wifi" -> {
                localData.getStringForLayoutByKey("free_wifi_info")
            }
            else -> {
                "Ввод данных"
            }
        }


        // Runs for every click, including the public contract and "more" rows, before the id is
        // examined.
        requireView().findViewById<LinearLayout>(R.id.lnrMainTariff).visibility = View.GONE
        when (v?.id) {
            by.pribevia.my.R.id.txtEnable -> {
                when {
                    extraService?.name == "smart_zala" -> {
                        openZalaOrWifi(text)
                        // smart_zala takes a numeric password, while virtual_number and free_wifi
                        // take plain text.
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.edtPwdExtra).inputType =
                            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    }
                    extraService?.name == "virtual_number" -> {
                        openVirtualNumber(text)
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.edtPwdExtra).inputType = InputType.TYPE_CLASS_TEXT
                    }
                    extraService?.name == "free_wifi" -> {
                        openZalaOrWifi(text)
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.edtPwdExtra).inputType = InputType.TYPE_CLASS_TEXT
                    }
                }
            }
            by.pribevia.my.R.id.lnrPublicContract -> {
                val display = getStringForLayoutByKey("public_contract")
                // Opens the info screen titled "public_contract" with the text prepared in
                // onViewCreated.
                replaceFragment(ExtraTariffInfoFragment.newInstance(display, textPublicContract.toString()), true)
            }
            by.pribevia.my.R.id.lnrMore -> {
                val display = getStringForLayoutByKey("more")
                // Passes the description text as it currently stands in txtExtraInfo.
                replaceFragment(ExtraTariffInfoFragment.newInstance(display, requireView().findViewById<TextView>(R.id.txtExtraInfo).text.toString()), true)
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_extra_tariff
    }

    override fun initViews(view: View?) {
    }

    /**
     * These services need only a password, so the phone label and phone field are hidden.
     */
    private fun openZalaOrWifi(info: String) {
        requireView().findViewById<LinearLayout>(R.id.lnrTariffPassword).visibility = View.VISIBLE
        requireView().findViewById<LocalizedTextView>(R.id.txtTariffPhoneInfo).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.edtPhoneExtra).visibility = View.GONE
        requireView().findViewById<LocalizedTextView>(R.id.txtHintInfo).text = info
    }

    /**
     * The phone label and its container become visible because this service also needs a number.
     */
    private fun openVirtualNumber(info: String) {
        requireView().findViewById<LinearLayout>(R.id.lnrTariffPassword).visibility = View.VISIBLE
        requireView().findViewById<LocalizedTextView>(R.id.txtTariffPhoneInfo).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.lnrPhoneEdtInfo).visibility = View.VISIBLE
        requireView().findViewById<LocalizedTextView>(R.id.txtHintInfo).text = info
    }

    /**
     * Every service needs a password of 6 to 10 characters. virtual_number also needs a phone of
     * exactly 9 characters. For example, "12345" fails and "123456" passes. Any other service name
     * always returns false.
     */
    private fun passValidation(): Boolean {
        val pwd = requireView().findViewById<LocalizedTextInputEditText>(R.id.edtPwdExtra).text.toString()
        val phone = requireView().findViewById<EditText>(R.id.edtPhoneExtra).text.toString()
        when (extraName) {
            "virtual_number" -> {
                if (pwd.isNotEmpty() && pwd.length >= 6 && pwd.length <= 10 && phone.length == 9 && phone.isNotEmpty()) {
                    return true
                }
            }
            "smart_zala" -> {
                if (pwd.isNotEmpty() && pwd.length >= 6 && pwd.length <= 10) {
                    return true
                }
            }
            "free_wifi" -> {
                if (pwd.isNotEmpty() && pwd.length >= 6 && pwd.length <= 10) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * Called on every edit. It colors the final button accent or grey and replaces its click
     * listener. The new listener captures isPassed at this moment, so a click does nothing until a
     * later edit passes validation.
     */
    private fun changeStateFinalSend() {
        val isPassed = passValidation()
        requireView().findViewById<LocalizedTextView>(R.id.txtEnableFinal).setTextColor(
            ContextCompat.getColor(
                baseActivity,
                if (isPassed) R.color.colorAccent else R.color.greyInfo
            )
        )
        requireView().findViewById<LocalizedTextView>(R.id.txtEnableFinal).setSafeOnClickListener {
            if (!isPassed) return@setSafeOnClickListener
            val edtPwd = requireView().findViewById<LocalizedTextInputEditText>(R.id.edtPwdExtra).text.toString()
            val edtPhone = requireView().findViewById<EditText>(R.id.edtPhoneExtra).text.toString()
            // addExtraService checks the current field values again before sending.
            addExtraService(edtPwd, edtPhone)
        }
    }

    private fun addExtraService(password: String, phone: String?) {
        if (passValidation()) {
            // A null or empty phone sends a password-only body. This is the normal case for
            // smart_zala and free_wifi, whose phone field is hidden and stays empty.
            val extraTariff = if (phone != null && phone.isNotEmpty()) {
                ExtraTariffs(password, phone)
            } else ExtraTariffs(password)
            // The service id is converted with toString, so a null id is sent as "null". Only the
            // success result is handled here.
            enqueue(getClient().addExtraService(contract?.id, extraService?.id.toString(), extraTariff), object : RestFactory.CallbackResponse<StatusResponse>() {
                override fun result(data: StatusResponse) {
                    try {
                        // On success it clears the password, calls cancelDialog, shows the
                        // "add_service_request" message and goes back. An exception in these steps
                        // is only printed.
                        requireView().findViewById<LocalizedTextInputEditText>(R.id.edtPwdExtra).setText("")
                        cancelDialog()
                        InfoFragmentDialog.newInstance(localData.getStringForLayoutByKey("add_service_request"), false).show(fragmentManager)
                        baseActivity.onBackPressed()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the screen restores the activity's starting UI and hides the back toggle shown
        // in onActivityCreated.
        contractDetailsActivity.backToStartUI()
        hideToggleBackButton()
    }
}
