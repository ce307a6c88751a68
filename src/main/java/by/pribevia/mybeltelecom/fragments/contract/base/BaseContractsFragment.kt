/*
 * Base for contract screens that reads and writes the current contract and its applications
 * through the ContractContainer instance, so subclasses work on the container's data rather than
 * on their own fields. It marks the account item in the navigation, sets the back button and
 * title, shows info dialogs chosen by event code, enables the CCTV option and opens payment
 * history in MainActivity. While resumed it listens on EventBus for AddRemoveOptions and, on
 * success, asks the activity to reload the contract.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.BaseActivity
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity.ContractContainer.Companion.getInstance
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.data.eventbus.AddRemoveOptions
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.rest.models.requests.AddOptionsCctv

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseContractsFragment : BaseAnimatedFragment() {
    /**
     * Set to true when a CCTV enable request is sent, and reset when a successful AddRemoveOptions
     * event arrives for this same contract.
     */
    var isEnableWasHere = false
    /**
     * The setter hands the value to getInstance(contract), and the getter reads it back from
     * getInstance().contract.
     */
    open var contract: Contract?
        get() {
            return getInstance().contract
        }
        set(contract) {
            getInstance(contract)
        }

    open var applications: ArrayList<Application>?
        get() {
            return getInstance().applications
        }

        set(applications) {
            // Writes the list to the container and to the contract's own applications; if the
            // contract is null the second write throws, the exception is printed, and only the
            // first write remains.
            try {
                getInstance().applications = applications
                getInstance().contract!!.applications = applications
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    override fun getContractDetailsActivity(): ContractDetailsActivity {
        // The host activity must be a ContractDetailsActivity, or this cast throws.
        return activity as ContractDetailsActivity
    }

    protected fun updateHeaderDataForApplication(applications: ArrayList<Application>) {
        getContractDetailsActivity().applyData(applications)
    }

    override fun onStart() {
        super.onStart()
        baseActivity.navigationView.setCheckedItem(R.id.account)
    }

    override fun getTitle(): String {
        // The default is the package services text, replaced by the no-tariff text when the first
        // application has no tariff, or by an empty string when the contract has no applications;
        // any exception, such as an empty list in the else branch, is printed and the title
        // reached so far is returned.
        var title = getStringForLayoutByKey("package_services")
        try {
            if (contract != null) {
                if (contract?.applications!!.isEmpty()) return ""
                if (contract!!.applications[0].tariff == null) title = getStringForLayoutByKey("no_tariff")
            } else {
                if (applications!![0].tariff == null) title = getStringForLayoutByKey("no_tariff")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return title
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()

    }

    fun showInfoDialog(eventCode: Int) {
        var msg: String? = null
        // Codes 0 to 3 each map to one layout string key; any other code leaves msg null, so the
        // method returns and no dialog is shown.
        when (eventCode) {
            0 -> msg = "ios.add_service_request"
            1 -> msg = "remove_service_request"
            2 -> msg = "ios.delays_cancel_title"
            3 -> msg = "request_send"
        }
        if (TextUtils.isEmpty(msg)) return
        InfoFragmentDialog.newInstance(getStringForLayoutByKey(msg), false)
                .setOnResultListener(object : BaseFragmentDialog.ResultListener<Any?> {
                    override fun onResult(e: Any?) {
                        // Closing the info dialog also cancels the progress dialog.
                        cancelProgressDialog()
                    }
                })
                .show(fragmentManager)
    }

    fun enableCctv(btkId: String, pwd: String, application: Application) {
        try {
            isEnableWasHere = true
            // On success it closes both dialogs, shows the add-service message and pops two back
            // stack entries; an exception such as a null contract is caught before any request is
            // sent.
            enqueue(getClient().enableOptionCctv(contract!!.id,
                    application.id, AddOptionsCctv(btkId, pwd)), object : RestFactory.CallbackResponse<ResponseBody>() {
                override fun result(data: ResponseBody) {
                    cancelDialog()
                    cancelProgressDialog()
                    showInfoDialog(0)
                    fragmentManager?.popBackStack()
                    fragmentManager?.popBackStack()
                }

            })
        } catch (exc: Exception) {
            exc.message
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(addRemoveOptions: AddRemoveOptions) {
        if (addRemoveOptions.isSuccess) {
            // Contract ids are compared ignoring case and only a match clears the flag, while the
            // contract reload runs for every successful event.
            if (contract!!.id.equals(addRemoveOptions.contractId!!, ignoreCase = true)) isEnableWasHere = false
            getContractDetailsActivity().getContract(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // The check avoids registering twice, which EventBus rejects, and onPause unregisters so a
        // paused fragment gets no events.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    fun showHistory() {
        val activityIntent = Intent(baseActivity, MainActivity::class.java)
        activityIntent.putExtra(BaseActivity.NEED_CHOOSE_FRAGMENT, R.id.payments)
        activityIntent.putExtra("TYPE_PAYMENT_ID", contract?.id)
        activityIntent.putExtra("TYPE_PAYMENT_NAME",contract?.contractName)
        if (!contract!!.applications.isEmpty()) {
            // The label is the first application's tariff name followed by the btkId in brackets,
            // for example "Name (123)", and falls back to the plain btkId when the application,
            // its tariff or the tariff name is null.
            if (null == contract!!.applications[0]) activityIntent.putExtra("TYPE_PAYMENT_NUMBER", contract!!.btkId) else if (null == contract!!.applications[0].getTariff()) activityIntent.putExtra("TYPE_PAYMENT_NUMBER", contract!!.btkId) else if (null == contract!!.applications[0].getTariff().getName()) activityIntent.putExtra("TYPE_PAYMENT_NUMBER", contract!!.btkId) else activityIntent.putExtra("TYPE_PAYMENT_NUMBER", contract!!.applications[0].getTariff().getName().toString() + " (" + contract!!.getBtkId() + ")")
        } else {
            activityIntent.putExtra("TYPE_PAYMENT_NUMBER", contract!!.btkId)
        }
        startActivity(activityIntent)
    }

    companion object {
        val TIME_BLOCK = 3000.toLong()
    }
}
