/*
 * Shows the CCTV login and password screen for a contract, in one of two modes fixed at creation
 * by `isEnabled`. When the option is not yet enabled, the user types a new password and the done
 * button calls `enableCctv`. When it is enabled, the stored login and password are shown
 * read-only, with copy buttons. A "change password" link unlocks the field, and the done button
 * then sends the new value through `updateService`. The text watcher, the focus listener and
 * `enableFieldPwd` all end in `checkPwdInput`, which keeps the rule indicators and the done button
 * colour in step with the current text.
 */
package by.pribevia.mybeltelecom.fragments.contract.cctv

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.fragments.contract.base.BaseContractsFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.ApplicationOptions
import by.pribevia.mybeltelecom.rest.models.OptionsItem
import by.pribevia.mybeltelecom.rest.models.PhoneVerification
import by.pribevia.mybeltelecom.rest.models.UpdateServiceRequest
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.placeCursorToEnd
import by.pribevia.mybeltelecom.utils.extentions.setGone
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener
import by.pribevia.mybeltelecom.utils.extentions.setVisible

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_cctv_login_password.*

import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil

import okhttp3.ResponseBody

import retrofit2.Call

class CctvLoginPasswordFragment : BaseContractsFragment() {

    /**
     * Option being shown; `updateService` needs it non-null and enabled before it sends anything.
     */
    var item: OptionsItem? = null
    /**
     * Copied from `item.isOptionEnabled` in `newInstance`. True selects the read-only view of
     * existing credentials; false selects first-time password entry.
     */
    var isEnabled: Boolean = false
    var call: Call<ResponseBody>? = null
    var application: Application? = null
    var list: ArrayList<PhoneVerification>? = null

    var name: String = ""
    var description: String = ""
    var price: String = ""
    /**
     * Password read from the application options when the view is built.
     */
    var oldPwd = ""

    override fun getTitle(): String {
        return getStringForLayoutByKey("cctv")
    }

    protected override fun getLayoutRes(): Int = R.layout.fragment_cctv_login_password

    protected override fun initViews(view: View) {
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
        // Re-runs the rule checks after every edit, so the indicators and the done button colour
        // always match the text.
        edt_pwd.addTextChangedListener(textListenerPwdConfirm)

        edt_pwd.onFocusChangeListener = focusChangeListener
        // In the enabled mode the field starts locked and opens only through the change-password
        // link.
        edt_pwd.isEnabled = !isEnabled


        txtDone.setSafeOnClickListener {
            val pass = edt_pwd.text.toString()
            // Both rules must pass before any request is made. The indicator drawables are reset
            // to normal first.
            if (checkPwdLength(pass) && Utils.checkPwdSymbols(pass)) {
                radio_min_length.setButtonDrawable(R.drawable.checkbox_custom)
                radio_symbols.setButtonDrawable(R.drawable.checkbox_custom)

                if (isEnabled) {
                    updateService()
                } else {
                    // With a null application nothing is sent and the screen stays as it is.
                    application?.let {
                        enableCctv(contract?.cctvAvailable?.btkId.toString(), edt_pwd.text.toString(), it)
                    }
                }
            } else {

                // Failure path. Each rule gets its own error drawable and text colour, so only the
                // failing rule is marked. For example, a long enough password with bad symbols
                // marks only the symbols row.
                radio_min_length.setButtonDrawable(
                        if (checkPwdLength(pass)) R.drawable.checkbox_custom
                        else R.drawable.checkbox_custom_error
                )
                tv_min_length.setTextColor(
                        ContextCompat.getColor(
                                contractDetailsActivity,
                                if (checkPwdLength(pass)) R.color.textColorLightGrey
                                else R.color._F55858
                        )
                )

                radio_symbols.setButtonDrawable(
                        if (!Utils.checkPwdSymbols(pass)) R.drawable.checkbox_custom_error
                        else R.drawable.checkbox_custom
                )
                tv_symbols.setTextColor(
                        ContextCompat.getColor(
                                contractDetailsActivity,
                                if (!Utils.checkPwdSymbols(pass)) R.color._F55858
                                else R.color.textColorLightGrey
                        )
                )
            }

        }


        // Login, copy and change-password controls exist only in the enabled mode. The rule hints
        // and the done button exist only in the new-password mode.
        txtDone.setVisible(!isEnabled)
        tv_login.setVisible(isEnabled)
        frame_login.setVisible(isEnabled)
        tv_change_pwd.setVisible(isEnabled)
        iv_copy_pwd.setVisible(isEnabled)
        lnr_min_length.setVisible(!isEnabled)
        lnr_symbols.setVisible(!isEnabled)

        if (isEnabled) {
            tv_description.text = getStringForLayoutByKey("mobile.cctv_login_text")
            edt_pwd.setBackgroundResource(R.drawable.bg_input_gray)

            // The stored CCTV password is the second extra value of the matching option
            val options: ApplicationOptions? =
                    this.application?.applicationOptionsList?.firstOrNull { it.name == "Видеоконтроль" }
            // Uses the second `extra` entry of the matching option's pivot. When any link in the
            // chain is null, the field stays empty and `oldPwd` keeps "".
            options?.pivot?.extra?.get(1)?.let {
                oldPwd = it
                edt_pwd.setText(it)
            }

            edt_login.setText(application?.btkLogin ?: "")
            iv_copy_login.setSafeOnClickListener {
                Utils.copyToClipBoard(contractDetailsActivity, edt_login.text.toString())
            }
            iv_copy_pwd.setSafeOnClickListener {
                Utils.copyToClipBoard(contractDetailsActivity, edt_pwd.text.toString())
            }


            // Unlocks the field before `enableFieldPwd` so that its `requestFocus` can take
            // effect.
            tv_change_pwd.setSafeOnClickListener {
                edt_pwd.isEnabled = true
                enableFieldPwd(true)
            }
        } else {
            // In new-password mode the field is opened and focused with the keyboard at once.
            enableFieldPwd(true)
        }
    }

    /**
     * True shows the rule hints, hides the change-password link and focuses the field with the
     * cursor at its end. False only hides the hints in the enabled mode, then drops focus. Either
     * way the checks are re-run on the current text.
     */
    fun enableFieldPwd(isEnable: Boolean) {
        edt_pwd.setBackgroundResource(if (isEnable) R.drawable.bg_input_white else R.drawable.bg_input_gray)
        if (isEnable) {
            lnr_min_length.setVisible(true)
            lnr_symbols.setVisible(true)
            tv_change_pwd.setGone(true)
            edt_pwd.requestFocus()
            edt_pwd.placeCursorToEnd()
            UIUtil.showKeyboard(contractDetailsActivity, edt_pwd)
        } else {
            if (isEnabled) {
                lnr_min_length.setVisible(false)
                lnr_symbols.setVisible(false)
            }
            edt_pwd.clearFocus()

        }
        checkPwdInput(edt_pwd.text.toString())
    }

    private val textListenerPwdConfirm = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            checkPwdInput(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Handles three cases. Losing focus in the enabled mode locks the field again and brings back
     * the change-password link. Losing focus in the new-password mode goes through
     * `enableFieldPwd(false)`. Gaining focus in either mode opens the field and shows the done
     * button labelled with the "save" text.
     */
    private val focusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (!hasFocus && isEnabled) {
            edt_pwd.isEnabled = false
            tv_change_pwd.setGone(false)
        } else if (!hasFocus && !isEnabled) {
            enableFieldPwd(false)
        } else {
            enableFieldPwd(true)
            txtDone.setVisible(true)
            txtDone.text = getStringForLayoutByKey("save")
        }
    }

    /**
     * Applies the rules without showing errors on an empty field. Empty text unchecks both
     * indicators, greys both labels and greys the done button. Otherwise each rule sets its own
     * check state and colour.
     */
    private fun checkPwdInput(line: String) {
        radio_symbols.setButtonDrawable(
                if (Utils.checkPwdSymbols(line)) R.drawable.checkbox_custom
                else R.drawable.checkbox_custom_error
        )

        if (line.isEmpty()) {
            radio_symbols.isChecked = false
            radio_min_length.isChecked = false
            tv_symbols.setTextColor(ContextCompat.getColor(contractDetailsActivity, R.color.textColorLightGrey))
            tv_min_length.setTextColor(ContextCompat.getColor(contractDetailsActivity, R.color.textColorLightGrey))
            txtDone.setBackgroundColor(ContextCompat.getColor(contractDetailsActivity, R.color._DCE0E5))

        } else {
            radio_symbols.isChecked = Utils.checkPwdSymbols(line)
            radio_min_length.isChecked = checkPwdLength(line)
            tv_symbols.setTextColor(
                    ContextCompat.getColor(
                            contractDetailsActivity,
                            if (Utils.checkPwdSymbols(line)) R.color._40A42B
                            else R.color._F55858
                    )
            )
            // Unlike the symbols row, a short password keeps the length label grey instead of
            // using the error colour.
            tv_min_length.setTextColor(
                    ContextCompat.getColor(
                            contractDetailsActivity,
                            if (checkPwdLength(line)) R.color._40A42B
                            else R.color.textColorLightGrey
                    )
            )
            // The accent colour only signals that both rules pass; the click handler re-checks
            // them anyway.
            txtDone.setBackgroundColor(
                    ContextCompat.getColor(
                            contractDetailsActivity,
                            if (checkPwdLength(line) && Utils.checkPwdSymbols(line)) R.color.colorAccent else R.color._DCE0E5
                    )
            )
            // Fires on every edit while the text is 255 characters or longer, so the toast repeats
            // as typing continues.
            if (line.length >= 255) Utils.showToast(contractDetailsActivity, LocalData.getPWDValidation("maxlength") + " 255")
        }

    }

    /**
     * The minimum comes from the user config and falls back to 6 when it is null. With the
     * fallback, "abcde" (5) fails and "abcdef" (6) passes; an empty string always fails.
     */
    private fun checkPwdLength(line: String): Boolean = line.isNotEmpty() && line.length >= (localData.getConfigUserPasswordMinLength()
            ?: 6)

    override fun onResume() {
        super.onResume()
        contractDetailsActivity.hideHeader()
        // Keeps the soft keyboard shown while this screen is in front. `onPause` sets it back to
        // hidden.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    override fun onPause() {
        super.onPause()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Sends the field's current text as the new password for the contract, application and option
     * `btkId`. It does nothing when `item` is null or its option is not enabled.
     */
    private fun updateService() {
        item?.let {
            if (it.isOptionEnabled) {
                enqueue(
                        client.updateService(
                                contract?.id, application?.id,
                                it.btkId,
                                UpdateServiceRequest(edt_pwd.text.toString())
                        ),
                        object : RestFactory.CallbackResponse<ResponseBody>() {

                            override fun result(data: ResponseBody) {
                                contractProgressBar?.visibility = View.GONE
                                // Pops two back-stack entries, leaving both this screen and the
                                // one below it before the info dialog is shown.
                                fragmentManager?.popBackStack()
                                fragmentManager?.popBackStack()
                                showInfoDialog(3)
                            }

                        })
                // Shown after the call is queued; only the success callback here hides it again.
                contractProgressBar?.visibility = View.VISIBLE
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the activity header and back toggle that `onViewCreated` and
        // `onActivityCreated` changed.
        contractDetailsActivity.backToStartUI()
        hideToggleBackButton()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes every menu item, so this screen shows no options menu.
        menu.clear()
    }

    companion object {
        /**
         * Values are set as plain fields on the new instance, not passed through an arguments
         * Bundle. `isEnabled` is derived from the item, so the mode follows the option's current
         * state.
         */
        fun newInstance(item: OptionsItem, call: Call<ResponseBody>?, application: Application?): CctvLoginPasswordFragment {
            return CctvLoginPasswordFragment().apply {
                this.call = call
                this.item = item
                this.application = application
                this.isEnabled = item.isOptionEnabled
            }
        }
    }

}
