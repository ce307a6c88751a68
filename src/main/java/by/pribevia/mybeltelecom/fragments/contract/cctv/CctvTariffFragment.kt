/*
 * Shows one CCTV option for a contract's application and lets the user open the CCTV viewer, see
 * the login and password, or disconnect the option. newInstance stores the option, the call and
 * the application directly in fields, and they are passed on unchanged to
 * CctvLoginPasswordFragment. The screen's content is filled in onViewCreated. If isOptionEnabled,
 * the screen gets a disconnect button with a confirmation dialog plus the viewer and login rows.
 * If not, the button opens the login screen instead. A confirmed disconnect sends disableOption,
 * and on success the activity is closed. onDestroyView undoes the activity changes made in
 * onActivityCreated.
 */
package by.pribevia.mybeltelecom.fragments.contract.cctv

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.contract.base.BaseContractsFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.OptionsItem
import by.pribevia.mybeltelecom.rest.models.PhoneVerification
import by.pribevia.mybeltelecom.rest.models.requests.AddOptions
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener
import by.pribevia.mybeltelecom.utils.extentions.setVisible
import by.pribevia.mybeltelecom.utils.extentions.showAlertDialog

import java.util.ArrayList

import okhttp3.ResponseBody

import retrofit2.Call

class CctvTariffFragment : BaseContractsFragment() {

    var item: OptionsItem? = null
    /**
     * Passed through to CctvLoginPasswordFragment only; this fragment does not execute it.
     */
    var call: Call<ResponseBody>? = null
    var application: Application? = null

    companion object {
        fun newInstance(
            item: OptionsItem,
            call: Call<ResponseBody>?,
            application: Application?
        ): CctvTariffFragment {
            val fragment = CctvTariffFragment()
            fragment.call = call
            fragment.item = item
            fragment.application = application
            return fragment
        }
    }

    var name = ""
    var description = ""
    var price = ""
    var list: ArrayList<PhoneVerification>? = null

    override fun getLayoutRes(): Int = R.layout.fragment_cctv_tariff

    override fun initViews(view: View) {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items added by others; setHasOptionsMenu(true) in onViewCreated is what makes
        // this callback run.
        menu.clear()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
    }

    override fun getTitle(): String = getStringForLayoutByKey("cctv")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        contractDetailsActivity.hideHeader()

        item?.let {
            // Every dot becomes a comma, e.g. "12.50" shows as "12,50".
            requireView().findViewById<TextView>(R.id.txtIndividualPriceNumber).text =
                it.price.replace(".", ",")
            if (it.isOptionEnabled()) {
                // The application's own CCTV option, for its description
                var options = application?.applicationOptionsList?.find {
                    // Matched by exact name; if no option matches, the localized "cctv" text is
                    // used as the description.
                    it.name == "Видеоконтроль"
                }
                requireView().findViewById<TextView>(R.id.tv_description).text =
                    options?.description ?: getStringForLayoutByKey("cctv")
                val title: String = getStringForLayoutByKey("ios.remove_service_title")
                // The localized disconnect text with "?" appended, e.g. "Disconnect option?".
                val msg: String = "${getStringForLayoutByKey("disconnect_option")}?"

                requireView().findViewById<LocalizedTextView>(R.id.txtEnable).also { tv ->
                    tv.text = title
                    tv.setSafeOnClickListener {
                        showAlertDialog(
                            contractDetailsActivity,
                            title,
                            msg,
                            false
                        ) {
                            // Passed as the dialog's action, so the request is sent only through
                            // the dialog, not directly by the button.
                            disableOptionCctv()
                        }
                    }
                }

                requireView().findViewById<LinearLayout>(R.id.lnrOpenCctv).setSafeOnClickListener {
                    Utils.openCCTV(
                        contractDetailsActivity,
                        contract?.id,
                        contractDetailsActivity.installCctvReceiver
                    )
                }

                requireView().findViewById<LinearLayout>(R.id.lnrLoginAndPwd)
                    .setSafeOnClickListener { _ ->
                        showLogin(it)
                    }

            } else {
                requireView().findViewById<TextView>(R.id.tv_description).text = it.description
                // The button keeps its layout text here; only its action changes, and it leads to
                // the login screen.
                requireView().findViewById<LocalizedTextView>(R.id.txtEnable).setSafeOnClickListener { _ ->
                    showLogin(it)
                }
            }
            // The viewer and login rows and their divider lines appear only for an enabled option,
            // matching the listeners set in the enabled branch.
            requireView().findViewById<View>(R.id.lineOpenCctv)
                .setVisible(it.isOptionEnabled())
            requireView().findViewById<LinearLayout>(R.id.lnrOpenCctv)
                .setVisible(it.isOptionEnabled())
            requireView().findViewById<View>(R.id.lineLoginAndPwd)
                .setVisible(it.isOptionEnabled())
            requireView().findViewById<LinearLayout>(R.id.lnrLoginAndPwd).setVisible(it.isOptionEnabled())


        }
    }

    private fun disableOptionCctv() {
        try {
            // Each !! throws if contract, application or item is null. The catch below then
            // swallows the exception and no request is sent.
            enqueue(client.disableOption(
                contract!!.id,
                application!!.id,
                AddOptions(item!!.codeForEnable())
            ), object :
                RestFactory.CallbackResponse<ResponseBody>() {
                override fun result(data: ResponseBody) {
                    cancelDialog()
                    cancelProgressDialog()
                    // Closing the activity leaves the contract screen once the option is off,
                    // instead of showing stale details.
                    contractDetailsActivity.finish()
                }
            })

        } catch (e: Exception) {
            e.message
        }
    }

    private fun showLogin(it: OptionsItem) {
        // Hands the same option, call and application to the login screen.
        replaceFragment(CctvLoginPasswordFragment.newInstance(it, call, application), true)
    }

    override fun onResume() {
        super.onResume()
        // Hidden again on every resume, e.g. when coming back from the login screen, not only at
        // view creation.
        contractDetailsActivity.hideHeader()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reverses the back button and header changes, so the activity is back to its start state
        // after this screen goes away.
        contractDetailsActivity.backToStartUI()
        hideToggleBackButton()
    }
}
