/*
 * Shows one contract's applications as a list of cards, each with its tariff, a delayed-change
 * marker, a change-tariff link, an optional CCTV cell and a nested list of options, plus cards for
 * extra services, bills, delayed changes and promised payments. onResume reloads the contract and
 * rebuilds the lists. Event-bus messages and applyData refresh single option lists by application
 * index. Tapping an option builds a price message and, by tap target, prepares an enable or
 * disable request that dialogs, date and time pickers or follow-up screens act on later. listApps,
 * applications and adapterOptions are read with the same index, so their orders must match.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.activities.WotActivity
import by.pribevia.mybeltelecom.adapters.OnClickToShowInfoDialog
import by.pribevia.mybeltelecom.adapters.RVClickListener
import by.pribevia.mybeltelecom.data.eventbus.AddRemoveOptions
import by.pribevia.mybeltelecom.data.eventbus.AppOptionsEvent
import by.pribevia.mybeltelecom.data.eventbus.UpdateEventContract
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog.ResultListener
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentSubAnswerDialog
import by.pribevia.mybeltelecom.dialogs.TermsDialog
import by.pribevia.mybeltelecom.fragments.contract.cctv.CctvTariffFragment
import by.pribevia.mybeltelecom.fragments.contract.extra.ExtraTariffApplicationAdapter
import by.pribevia.mybeltelecom.fragments.contract.extra.ExtraTariffFragment
import by.pribevia.mybeltelecom.fragments.contract.options.BaseOptionsFragment
import by.pribevia.mybeltelecom.fragments.contract.options.MultiTypeOptionAdapter
import by.pribevia.mybeltelecom.fragments.contract.options.OptionContract
import by.pribevia.mybeltelecom.fragments.contract.options.SmsOptionFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.DelayedData
import by.pribevia.mybeltelecom.rest.models.OptionsItem
import by.pribevia.mybeltelecom.rest.models.PromisePayDetail
import by.pribevia.mybeltelecom.rest.models.requests.AddOptions
import by.pribevia.mybeltelecom.rest.models.requests.AvailableServicesKeyRequest
import by.pribevia.mybeltelecom.rest.models.response.ExtraService
import by.pribevia.mybeltelecom.rest.models.response.LinkWotResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.ui.MarginItemDecoration
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.setGone
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call

class AppBaseFragment : BaseOptionsFragment(), View.OnClickListener,
    ExtraTariffApplicationAdapter.Listener, RVClickListener<OptionsItem>, MultiTypeOptionAdapter.SetCallForSmsCallback,
    MultiTypeOptionAdapter.ReloadOptionsCallback {

    /**
     * Rebuilt on each getAppsContract call. It is also the entry point for re-requesting an
     * application's available options after events and applyData.
     */
    private var adapterAppContract: AppContractAdapter? = null
    /**
     * Resolved once in onViewCreated and passed to each new AppContractAdapter, where it controls
     * whether the first row shows the CCTV cell.
     */
    private var hasCctv = false
    /**
     * Returned by isDisabledAnimationForExit. openChangeTariff resets it to false before leaving
     * this screen.
     */
    private var isDisabledForBackAnimation = false
    /**
     * Holds the latest dialog opened through ClickToShowInfoDialog, so that a click on mainContent
     * can dismiss it.
     */
    private var infoDialog: InfoFragmentSubAnswerDialog? = null

    /**
     * Holds the most recent enable or disable request built in onCellClick or setCallForSms. It is
     * only stored and handed to option adapters or follow-up screens; nothing here executes it.
     */
    internal var call: Call<ResponseBody>? = null
    internal val timeWaiting = 25000L
    /**
     * Cleared whenever an AppOptionsEvent arrives.
     */
    internal var handlerWaitingPush: Handler? = null
    /**
     * Keeps the handler of the latest showDialog call, whose callback opens WotActivity.
     */
    internal var handlerWot: Handler? = null
    /**
     * Replaced by contract.applications in getAppsContract and onMessageEvent. Its index i is also
     * used to index adapterOptions and applications.
     */
    internal var listApps = arrayListOf<Application>()
    /**
     * recyclerOptions, adapterOptions and groupsOptions are filled together in
     * AppContractViewHolder.bind, one entry per bound row that has both option lists.
     */
    private var recyclerOptions = arrayListOf<RecyclerView>()
    internal var adapterOptions = arrayListOf<MultiTypeOptionAdapter>()
    private val groupsOptions = arrayListOf<ArrayList<OptionContract>>()

    /**
     * Name of the last option the user tried to enable. onCellClick uses its prefix to detect the
     * WoT flow.
     */
    internal var nameWot: String? = null
    /**
     * Filled when a getWotToken response arrives, and read by the delayed callback in showDialog.
     * It stays null until that response comes back.
     */
    private var wotLink: String? = null
    internal var timePickerDialog: TimePickerDialog? = null
    private var datePickerDialog: DatePickerDialog? = null
    /**
     * Lets the owner suppress exactly one sticky UpdateEventContract reload; see
     * onMessageEvent(UpdateEventContract).
     */
    internal var needUpdateContract = true


    override fun getLayoutRes(): Int = R.layout.fragment_app_base

    override fun initViews(view: View) {
    }

    override fun reloadAction() {
    }

    /**
     * Builds the two groups for one application, in a fixed order that applyData depends on. Index
     * 0 is "connected": assomiOrderList followed by applicationOptionsList. Index 1 is "available"
     * and starts empty. Example: 2 orders and 3 options give a connected group of 5 items, orders
     * first.
     */
    fun getGroupsOptionsList(app: Application): ArrayList<OptionContract> {

        val listOptions = arrayListOf<OptionsItem>()
        // Copying into a new ArrayList keeps the application's own assomiOrderList from growing
        // when options are appended.
        val listForConnect = ArrayList<OptionsItem>(app.assomiOrderList)
        listForConnect.addAll(app.applicationOptionsList)

        val keyConnected = getStringForLayoutByKey("connected_option")
        val keyAvailable = getStringForLayoutByKey("available_option")

        val contractConnected = OptionContract(keyConnected, listForConnect)
        val contractAvailable = OptionContract(keyAvailable, listOptions)

        val list = ArrayList<OptionContract>()

        list.add(contractConnected)
        list.add(contractAvailable)
        return list
    }


    fun newInstance() = AppBaseFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null root means the layout root's own layout parameters are not
        // resolved against a parent.
        return inflater.inflate(getLayoutRes(), null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered here and again in onResume, because onPause unregisters.
        registerEventBus()

        // A zero flag on the first application falls back to the contract's flag
        val isCctv = if (this.applications?.get(0)?.is_cctv == 0) contract?.isCctv else applications?.get(0)?.is_cctv
        val isCctvAvailable =
            if (this.applications?.get(0)?.is_cctv_available == 0) contract?.isCctvAvailable else applications?.get(0)?.is_cctv_available
        // Either resolved flag equal to 1 enables CCTV. Example: the first application has is_cctv
        // 0 and the contract has isCctv 1, so isCctv becomes 1 and hasCctv is true.
        hasCctv = isCctv == 1 || isCctvAvailable == 1


        try {
            // The bill card appears only when the contract has exactly one application and at
            // least one bill phone. The label is the localized text plus the count, e.g. 3 bill
            // phones give "<bills_to_pay> 3". Any exception is only printed, and the card stays as
            // the layout defines it.
            if (contract != null && contract!!.applications != null && contract!!.applications
                    .size == 1 && contract!!.billPhones  != null && contract!!.billPhones.size > 0) {
                val text: String =
                    getStringForLayoutByKey("bills_to_pay") + " " + contract!!.billPhones.size

                requireView().findViewById<LocalizedTextView>(R.id.billsCount)?.text = text
                requireView().findViewById<CardView>(R.id.billCell)?.visibility = View.VISIBLE


                requireView().findViewById<CardView>(R.id.billCell)?.setOnClickListener(this)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Promised-payment details are requested once per view creation, not on every resume.
        getPromiseDetails()
    }

    override fun onResume() {
        super.onResume()

        try {
            // Without a contract, nothing here can be shown, so the main screen starts in a fresh
            // task that replaces the current one, and the method stops.
            if (contract == null) {
                val intent = Intent(contractDetailsActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                contractDetailsActivity.startActivity(intent)
                return
            }

            registerEventBus()

            // The contract is reloaded first, then the delayed card and the lists are redrawn from
            // the contract currently held. Any exception in this chain is swallowed.
            getContractData()
            checkDelayedChanges()
            loadApps()

        } catch (e: Exception) {
            e.message
        }
    }

    private fun checkDelayedChanges() {
        // Requires a non-null contract. onResume checks for null first; applyData does not.
        if (contract!!.isHasDelayedActions) {

            requireView().findViewById<CardView>(R.id.card_delayed_changes)?.visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.card_delayed_changes)?.setOnClickListener(this)
        } else {
            requireView().findViewById<CardView>(R.id.card_delayed_changes)?.visibility = View.GONE
        }
    }

    private fun loadApps() {
        try {
            // Extra services and application cards load only when the contract has an applications
            // list.
            if (contract != null && contract!!.applications != null) {
                getExtraService()
                getAppsContract()
            }
        } catch (ex: Exception) {
            ex.message
        }
    }

    /**
     * Opens the extra-tariff screen for the tapped extra service from the horizontal list.
     */
    override fun onItemClick(position: Int, extraService: ExtraService) {
        replaceFragment(ExtraTariffFragment.newInstance(extraService), true)
    }

    /**
     * The extra-service list and its title are shown or hidden together, depending on whether the
     * response is empty. Each outcome, including failure and user cancel, closes the progress
     * dialog.
     */
    private fun getExtraService() {
        enqueue<ArrayList<ExtraService>>(
            client.getExtraService(contract?.id)
            , object : RestFactory.CallbackResponse<ArrayList<ExtraService>>() {
                override fun result(list: ArrayList<ExtraService>) {
                    cancelProgressDialog()
                    if (list.isNotEmpty()) {
                        val adapter = ExtraTariffApplicationAdapter(list, this@AppBaseFragment)
                        requireView().findViewById<RecyclerView>(R.id.rvTariffExtra)?.setHasFixedSize(true)
                        requireView().findViewById<RecyclerView>(R.id.rvTariffExtra)?.layoutManager = LinearLayoutManager(
                            activity, RecyclerView.HORIZONTAL, false
                        )
                        requireView().findViewById<RecyclerView>(R.id.rvTariffExtra)?.adapter = adapter
                        requireView().findViewById<RecyclerView>(R.id.rvTariffExtra)?.isNestedScrollingEnabled = false

                        requireView().findViewById<RecyclerView>(R.id.rvTariffExtra)?.visibility = View.VISIBLE
                        requireView().findViewById<LocalizedTextView>(R.id.txtTariffTitle)?.visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.rvTariffExtra)?.visibility = View.GONE
                        requireView().findViewById<LocalizedTextView>(R.id.txtTariffTitle)?.visibility = View.GONE
                    }
                }

                override fun showIfFailure(message: String) {
                    super.showIfFailure(message)
                    cancelProgressDialog()
                }

                override fun cancelFromUser() {
                    super.cancelFromUser()
                    cancelProgressDialog()
                }
            })
    }

    private fun getAppsContract() {

        // The assignment shares the contract's list object rather than copying it.
        listApps = contract!!.applications
        // A new adapter is created on every load. Its CCTV callback opens the CCTV flow with the
        // activity's install receiver; its tariff callback goes through openChangeTariff.
        adapterAppContract =
            AppContractAdapter(hasCctv, listApps).apply {
                onClickCctv = {
                    Utils.openCCTV(contractDetailsActivity, contract?.id, contractDetailsActivity.installCctvReceiver)
                }
                onClickChangeTariff = {
                    openChangeTariff(it)
                }
            }

        requireView().findViewById<RecyclerView>(R.id.rvApps)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvApps)?.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvApps)?.adapter = adapterAppContract
        requireView().findViewById<RecyclerView>(R.id.rvApps)?.isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rvApps)?.visibility = View.VISIBLE

        // The margin decoration is added only once, so repeated loads from onResume and applyData
        // do not stack extra spacing.
        if (requireView().findViewById<RecyclerView>(R.id.rvApps).itemDecorationCount == 0) {
            requireView().findViewById<RecyclerView>(R.id.rvApps)?.addItemDecoration(
                MarginItemDecoration(
                    resources.getDimension(R.dimen._16dp)
                        .toInt()
                )
            )
        }
    }


    override fun onDestroyView() {
        if (applications != null) this.applications = applications
        super.onDestroyView()
    }

    /**
     * A click on mainContent closes the info dialog, the delayed-changes card opens a summary
     * dialog, and the bill card opens the bill screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.mainContent -> infoDialog?.dismiss()
            by.pribevia.my.R.id.card_delayed_changes -> {
                // Gathers delayed entries from every application into one list; applications whose
                // delayed list is null are skipped.
                val applications = ArrayList<DelayedData>()
                for (app in contract!!.applications) {
                    val delayedList = app.getDelayedDataArrayList()
                    if (delayedList != null) applications.addAll(delayedList)
                }
                val sb =
                    StringBuilder(getStringForLayoutByKey("ios.service_delay_show_about") + " ")
                // Each entry adds "\n <startAt> : " and then one of two sentences. A non-empty new
                // tariff name gives the tariff-change sentence (current name, then new name);
                // otherwise it gives the add-service sentence (service name, then current tariff).
                // Each entry ends with "\n".
                for (delayedData in applications) {
                    try {
                        val startDateTime = delayedData.startAt
                        sb.append("\n ")
                        sb.append(startDateTime)
                        sb.append(" : ")
                        if (!TextUtils.isEmpty(delayedData.extraData.getNewTriffName())) {
                            sb.append(getStringForLayoutByKey("ios.delay_first_ChangeApplicationTariff"))
                            sb.append(" ")
                            sb.append(delayedData.extraData.getCurrentTariffName())
                            sb.append(" ")
                            sb.append(getStringForLayoutByKey("ios.delay_second_ChangeApplicationTariff"))
                            sb.append(" ")
                            sb.append(delayedData.extraData.getNewTriffName())
                            sb.append(" ")
                        } else {
                            sb.append(getStringForLayoutByKey("ios.delay_first_AddService"))
                            sb.append(" ")
                            sb.append(delayedData.extraData.getServiceName())
                            sb.append(" ")
                            sb.append(getStringForLayoutByKey("ios.delay_second_AddService"))
                            sb.append(" ")
                            sb.append(delayedData.extraData.getCurrentTariffName())
                            sb.append(" ")
                        }
                        sb.append("\n")
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
                // The title is passed as a key, and the assembled text is shown as the body.
                TermsDialog.newInstance("ios.service_delay_show_title", sb.toString())
                    .show(fragmentManager)
            }
            by.pribevia.my.R.id.billCell -> {
                replaceFragment(ContractBillFragment.newInstance(), true)
            }
        }
    }


    /**
     * Passed to every MultiTypeOptionAdapter. Each showDialog call replaces infoDialog, so only
     * the most recent dialog can be closed through mainContent. Its result listener ignores the
     * result.
     */
    inner class ClickToShowInfoDialog : OnClickToShowInfoDialog {
        internal val fragment get() = this@AppBaseFragment

        internal val listener: ResultListener<Any> = ClickToShowInfoListener()

        override fun showDialog(title: String?, message: String?) {
            infoDialog = InfoFragmentSubAnswerDialog.newInstanceOnlyInfo(title, message, true)
                .setOnResultListener(listener) as InfoFragmentSubAnswerDialog
            infoDialog!!.show(fragmentManager)
        }
    }

    inner class ClickToShowInfoListener : ResultListener<Any> {

        override fun onResult(result: Any?) {}
    }

    /**
     * Requires the host activity to be ContractDetailsActivity; a null or different host throws.
     */
    private fun openChangeTariff(app: Application) {
        isDisabledForBackAnimation = false
        (activity as ContractDetailsActivity?)!!.openChangeTariffFragment(app)
    }

    override fun isDisabledAnimationForExit(): Boolean {
        return isDisabledForBackAnimation
    }

    /**
     * For each application whose id equals event.appId, this requests available options by the
     * event's contractApplicationId. MessageEventCallback receives the application and its index
     * in listApps. handlerWaitingPush is cleared first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppOptionsEvent) {
        try {
            if (contract != null) {
                listApps = contract!!.applications
                handlerWaitingPush = null
                Log.d("AppOptionsEvent", "listApps = " + listApps.size)
                for ((i, application) in listApps.withIndex()) {
                    if (application.id == event.appId) {
                        enqueue(
                            client.getAvailableOptionsForApplicationByKey(AvailableServicesKeyRequest(event.contractApplicationId)),
                            MessageEventCallback(this, application, i)
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }


    /**
     * Because the subscription is sticky, an event posted before registration is still delivered.
     * The contract reloads only when the ids match ignoring case and the flag is set. Resetting
     * the flag afterwards means setting it to false skips just the next matching event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateEventContract) {
        if (contract!!
                .id
                .equals(event.id!!, ignoreCase = true) && needUpdateContract
        ) {
            getContractData()
        }
        needUpdateContract = true
    }

    /**
     * A failed add or remove re-requests that application's available options. A success only
     * redraws the option list at the matching index.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(addRemoveOptions: AddRemoveOptions) {
        try {
            if (!addRemoveOptions.isSuccess) {
                adapterAppContract?.getAvailableOptionsData(
                    addRemoveOptions.appId!!
                )
            } else {
                for ((i, application) in listApps.withIndex()) {
                    if (application.id == addRemoveOptions.appId) {
                        adapterOptions[i].notifyDataSetChanged()
                    }
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registerEventBus calls in onViewCreated and onResume, so events are
        // delivered only while the fragment is resumed.
        unRegisterEventBus()
    }

    /**
     * Redraws the cards, then resets each application's option list. The connected group is
     * rebuilt with every item marked enabled, group 1 is kept unchanged, and available options are
     * requested again. Example: orders [A] and options [B, C] give an enabled connected group [A,
     * B, C]. adapterOptions[i] must belong to applications[i].
     */
    override fun applyData(applications: ArrayList<Application>) {
        checkDelayedChanges()
        loadApps()

        try {

            // The inner block is a lambda invoked immediately with (), so its body runs once per
            // application.
            applications.forEachIndexed { i, application ->  {
                val listForConnect: MutableList<OptionsItem> = ArrayList(application.assomiOrderList)
                listForConnect.addAll(application.applicationOptionsList)
                for (option in listForConnect){
                    option.isOptionEnabled = true
                }
               // The connected title is reused from the adapter's current group 0, so
               // getGroupsOptionsList's group order must hold.
               val e: List<OptionContract> = listOf<OptionContract>(
                    OptionContract((adapterOptions[i].groups[0]).title, listForConnect),
                    adapterOptions[i].groups[1] as OptionContract
                )

                adapterOptions[i].setNewItems(e)

                adapterAppContract?.getAvailableOptionsData(application.id!!)
            }()}

        } catch (ex: Exception) {
            ex.message
        }
    }

    /**
     * Shows a plain alert, then after 3000 ms marks the item in progress and opens WotActivity.
     * The link passed is whatever wotLink holds at that moment, which may still be null if the
     * token response has not arrived.
     */
    internal fun showDialog(
        item: OptionsItem,
        title: String?, message: String?, cancelable: Boolean,
        listenerNegativeButton: DialogInterface.OnClickListener?
    ): AlertDialog {

        // Needs an attached activity; the !! throws otherwise.
        val builder = AlertDialog.Builder((activity)!!)
        if (title != null) builder.setTitle(title)
        if (message != null) builder.setMessage(message)
        builder.setCancelable(cancelable)
        // The negative button is added only when a listener is given. Without it, the alert closes
        // through the delayed callback, or by back press when cancelable.
        if (listenerNegativeButton != null)
            builder.setNegativeButton(
                getStringForLayoutByKey("ios.popup_cencel_button"),
                listenerNegativeButton
            )
        val alertDialog = builder.create()
        try {
            // A failure to show is only printed; the delayed callback below is still scheduled.
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 3000 ms after showing the alert, the option is marked in progress, the lists redraw,
        // WotActivity opens with the current wotLink, and the alert closes. Dismissing the alert
        // removes this callback, and it does nothing once the fragment is detached.
        val handler = Handler()
        handlerWot = handler
        alertDialog.setOnDismissListener { handler.removeCallbacksAndMessages(null) }
        handler.postDelayed({
            if (!isAdded) return@postDelayed
            item.inProgress(true)
            notifyOptionsAdapter()
            val intent = Intent(context, WotActivity::class.java)
            intent.putExtra(WOT_LINK, wotLink)
            startActivity(intent)
            alertDialog.dismiss()
        }, 3000)
        return alertDialog
    }

    internal fun notifyOptionsAdapter() {
        // Redraws every application's option list, e.g. to drop a pending visual state after a
        // picker is cancelled.
        for (adapt in adapterOptions) adapt.notifyDataSetChanged()
    }


    /**
     * Handles a tap on an option in whichever application's list matches item.appId. It builds a
     * description message and then acts by tap target. Index i selects both the listApps entry and
     * applications entry, so their orders must match. Exceptions are only printed.
     */
    override fun onCellClick(item: OptionsItem, holder: View, target: Int) {
        try {
            for ((i, application) in listApps.withIndex()) {
                if (item.appId == application.id) {
                    val listener: ResultListener<Any> = OptionClickListener(this, item)
                    val builder: StringBuilder
                    val message: String
                    // For "fact" periods the price line uses the connect-price label. Otherwise
                    // the period is looked up as a localized key and appended. Example: price "5"
                    // with period "month" gives "<add_service_price> - 5 <rub> <localized month>".
                    // An empty price adds no price line.
                    if (FACT.equals(item.period, ignoreCase = true)) {
                        builder = StringBuilder().append(item.title).append("\n")
                            .append(if (!TextUtils.isEmpty(item.description)) item.description + "\n\n" else "")
                        message = builder.append(
                            if (!TextUtils.isEmpty(item.price))
                                getStringForLayoutByKey("connect_price") + " - " + item.price + " " + getStringForLayoutByKey(
                                    "rub"
                                ) else ""
                        )
                            .toString()
                    } else {
                        builder = StringBuilder().append(item.title).append("\n")
                            .append(if (!TextUtils.isEmpty(item.description)) item.description + "\n\n" else "")
                        message = builder.append(
                            if (!TextUtils.isEmpty(item.price))
                                getStringForLayoutByKey("ios.add_service_price") + " - " + item.price + " " +
                                        getStringForLayoutByKey("rub") + " " + getStringForLayoutByKey(item.period)
                            else ""
                        )
                            .toString()
                    }

                    // The target disables, enables or cancels a delayed change; any other value
                    // does nothing. Calls built here are only stored, not executed; the dialog
                    // listeners act on them later.
                    when (target) {
                        // The disable request is stored and handed to the option adapter of every
                        // application with the item's appId. The user then confirms through
                        // ConfirmItemListener.
                        MultiTypeOptionAdapter.DISABLED_TARGET -> {
                            call = client.disableOption(
                                contract?.id, applications?.get(i)?.id, AddOptions(item.codeForEnable())
                            )

                            if (item.appId != null && item.appId.isNotEmpty()) {
                                for ((i2, apps) in listApps.withIndex()) {
                                    if (item.appId == apps.id) adapterOptions[i2].setCall(call) }
                            }

                            InfoFragmentDialog.newInstance(
                                getStringForLayoutByKey("disconnect_option"), message, true
                            )
                                .setOnResultListener(ConfirmItemListener<Any>(this@AppBaseFragment, item))
                                .show(fragmentManager)
                        }
                        MultiTypeOptionAdapter.ENABLED_TARGET -> {
                            val id: String = item.codeForEnable()
                            val typeCode: String? = item.typeCode
                            call = client.enableOption(contract?.id, applications?.get(i)?.id, AddOptions(id, typeCode))
                            nameWot = item.name
                            // WoT options are recognized only by a name starting with the
                            // WARGAMING_WOT constant; null or empty names never match.
                            val isWot = !TextUtils.isEmpty(nameWot) && nameWot!!.startsWith(
                                WARGAMING_WOT
                            )
                            var isSms = false
                            var isCctv = false
                            val extra = item.extra
                            if (extra != null) {
                                val action = extra.action
                                if (action != null) {
                                    // The extra action type picks a follow-up flow: SMS phone
                                    // verification or setting a CCTV password. Any other type uses
                                    // the default dialog.
                                    if (action.type == "sms_phone_verification") {
                                        isSms = true
                                    } else if (action.type == "cctv_set_password") {
                                        isCctv = true
                                    }
                                }
                            }
                            // The token request runs only for WoT options that carry an action. It
                            // completes asynchronously and only stores wotLink; the dialog flow
                            // below does not wait for it.
                            if (extra != null && extra.action != null && isWot) {
                                enqueue(
                                    client.getWotToken(
                                        contract?.id, applications?.get(i)?.id
                                    ),
                                    object : RestFactory.CallbackResponse<LinkWotResponse>() {
                                        override fun result(data: LinkWotResponse) {
                                            cancelDialog()
                                            wotLink = data.link
                                        }
                                    })
                            }
                            val terms = item.terms
                            // When terms exist, only the first one is fetched, and TermsCallback
                            // continues with the message and listener. The return leaves
                            // onCellClick entirely, so no later application is checked.
                            if (terms != null && !terms.isEmpty()) {
                                val term = terms[0] as String
                                enqueue(client.getTerms(term), TermsCallback(this, message, listener))
                                return
                            } else {
                                // Precedence is WoT, then SMS, then CCTV, then the default dialog.
                                // The default dialog is the only one offering the date-selection
                                // button.
                                if (isWot) {
                                    InfoFragmentSubAnswerDialog.newInstance(
                                        getStringForLayoutByKey(
                                            "connect_option"
                                        ), message, null
                                    ).setOnResultListener(listener).show(fragmentManager)
                                } else if (isSms) {
                                    replaceFragment(
                                        SmsOptionFragment.newInstance(item, call, application),
                                        true
                                    )
                                } else if (isCctv) {
                                    replaceFragment(
                                        CctvTariffFragment.newInstance(item, call, application),
                                        true
                                    )
                                } else {
                                    InfoFragmentSubAnswerDialog.newInstance(
                                        getStringForLayoutByKey("connect_option"), message, getStringForLayoutByKey(
                                            "connect_date_select"
                                        )
                                    )
                                        .setOnResultListener(listener)
                                        .show(fragmentManager)
                                }
                            }
                        }
                        // Cancelling a delayed change only asks for confirmation, with no message.
                        // DeleteDelayedListener acts on the answer.
                        MultiTypeOptionAdapter.DELAYED_TARGET -> InfoFragmentDialog.newInstance(
                            getStringForLayoutByKey("ios.delay_cancel"), null, true
                        )
                            .setOnResultListener(DeleteDelayedListener<Any>(this, item))
                            .show(fragmentManager)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Lets the user pick a date from today through December 31 of the current year, then continues
     * to the time picker with the same Calendar. Cancelling redraws all option lists.
     */
    internal fun showDateDialog(item: OptionsItem) {
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        datePickerDialog = DatePickerDialog(
            baseActivity,
            DatePickerDialog.OnDateSetListener { view, year1, month1, dayOfMonth ->
                if (view.isShown) {
                    // Only year, month and day change; the hour and minute stay those of when the
                    // dialog was opened.
                    c[year1, month1] = dayOfMonth
                    datePickerDialog!!.dismiss()
                    showTimeDialog(c, item)
                }
            }, year, month, day
        )
        // Example: whatever the current month, the last selectable day is December 31 of the same
        // year.
        val maxDate = Calendar.getInstance()
        maxDate[Calendar.YEAR] = Calendar.getInstance()[Calendar.YEAR]
        maxDate[Calendar.MONTH] = Calendar.DECEMBER
        maxDate[Calendar.DAY_OF_MONTH] = 31
        if (datePickerDialog != null) {
            val picker = datePickerDialog!!.datePicker
            picker?.maxDate = maxDate.timeInMillis
        }

        if (datePickerDialog != null) {
            val picker = datePickerDialog!!.datePicker
            // One second earlier than now keeps today selectable.
            picker?.minDate = Date().time - 1000
        }

        if (datePickerDialog != null) {
            datePickerDialog!!.setOnCancelListener(DialogInterface.OnCancelListener { notifyOptionsAdapter() })
        }
        if (datePickerDialog != null) {
            datePickerDialog!!.setCancelable(true)
        }
        if (datePickerDialog != null) {
            datePickerDialog!!.show()
        }
    }

    /**
     * Opens a 24-hour time picker for each row matching item.appId. It starts at the calendar's
     * hour with minutes at 0. AppBaseTimeSetListener receives the calendar, the row index and the
     * item. Cancelling redraws all option lists.
     */
    private fun showTimeDialog(c: Calendar, item: OptionsItem) {
        if (item.appId != null && item.appId.isNotEmpty()) {
            for ((i, apps) in listApps.withIndex()) {
                if (item.appId == apps.id) {
                    timePickerDialog = TimePickerDialog(
                        context,
                        AppBaseTimeSetListener(this, c, i, item),
                        c[Calendar.HOUR_OF_DAY],
                        0,
                        true
                    )
                    if (timePickerDialog != null) {
                        timePickerDialog!!.setOnCancelListener(DialogInterface.OnCancelListener { notifyOptionsAdapter() })
                    }
                    if (timePickerDialog != null) {
                        timePickerDialog!!.setCancelable(true)
                    }
                    if (timePickerDialog != null) {
                        timePickerDialog!!.show()
                    }
                }
            }
        }
    }

    /**
     * Chooses the opposite of the option's current state: disable when isOptionEnabled is true,
     * enable otherwise. It then hands the stored request to that row's adapter. A null
     * isOptionEnabled throws.
     */
    override fun setCallForSms(item: OptionsItem) {
        val id = item.codeForEnable()
        val typeCode = item.typeCode
        if (item.appId != null && item.appId.isNotEmpty()) {
            for ((i, apps) in listApps.withIndex()) {
                if (item.appId == apps.id) {
                    call = if (item.isOptionEnabled!!) {
                        client.disableOption(contract?.id, applications?.get(i)?.id, AddOptions(item.codeForEnable()))
                    } else {
                        client.enableOption(contract?.id, applications?.get(i)?.id, AddOptions(id, typeCode))
                    }
                    adapterOptions[i].setCall(call)
                }
            }
        }
    }

    /**
     * Binds one card per application. Because it is an inner class, it reaches the fragment's
     * contract, client and option lists directly.
     */
    inner class AppContractAdapter(
        private val hasCctv: Boolean,
        private val list: ArrayList<Application>
    ) :
        RecyclerView.Adapter<AppContractAdapter.AppContractViewHolder>() {

        internal val fragment get() = this@AppBaseFragment
        var onClickCctv: ((Application) -> Unit)? = null
        var onClickChangeTariff: ((Application) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppContractViewHolder {
            val itemView: View = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_app_contract, parent, false)
            return AppContractViewHolder(itemView)
        }

        override fun getItemCount(): Int = list.size

        /**
         * Bind failures are swallowed, leaving the row partly filled.
         */
        override fun onBindViewHolder(holder: AppContractViewHolder, position: Int) {
            try {

                val app = list[position]
                holder.bind(app, position, hasCctv)

            } catch (e: Exception) {
                e.message
            }
        }

        /**
         * Does nothing without a REST client. The response goes to AvailableOptionsCallback
         * together with this adapter.
         */
        fun getAvailableOptionsData(idApp: String) {
            try {
                if (client == null) return
                enqueue(
                    client.getAvailableOptionsForApplication(
                        contract?.id, idApp
                    ),
                    AvailableOptionsCallback(
                        this
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        inner class AppContractViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            internal val adapter get() = this@AppContractAdapter

            /**
             * Fills one card: login, tariff name (or the "no_tariff" text), the delayed icon, and
             * an always-visible change-tariff link.
             */
            fun bind(app: Application, position: Int, hasCctv: Boolean) {
                try {
                    itemView.findViewById<TextView>(R.id.txt_contract_id_item).text = app.btkLogin
                    itemView.findViewById<TextView>(R.id.txt_contract_name_item).text =
                        app.tariff?.name ?: this@AppBaseFragment.getStringForLayoutByKey("no_tariff")
                    itemView.findViewById<ImageView>(R.id.iconDelay).visibility =
                        if (app.hasDelayedActions()) View.VISIBLE else View.GONE
                    itemView.findViewById<LocalizedTextView>(R.id.txt_change_tariff).visibility = View.VISIBLE
                    itemView.findViewById<LocalizedTextView>(R.id.txt_change_tariff).setOnClickListener(
                        ChangeTariffClick(
                            this,
                            app
                        )
                    )

                    // Only the first row shows the CCTV cell, and only when the contract resolved
                    // as having CCTV.
                    if (position == 0 && hasCctv) {
                        itemView.findViewById<LinearLayout>(R.id.lnr_cctv_сell).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.lnr_cctv_сell).setOnClickListener(
                            CctvClick(
                                this,
                                app
                            )
                        )
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.lnr_cctv_сell).visibility = View.GONE
                    }

                    // The options section is built only when both lists are non-null, appending to
                    // the three parallel lists. groupsOptions[position] and
                    // adapterOptions[position] are then read by row position, so entries line up
                    // with rows only when rows are bound in position order, once each.
                    if (app.assomiOrderList != null && app.applicationOptionsList != null) {

                        groupsOptions.add(
                            getGroupsOptionsList(app)
                        )

                        recyclerOptions.add(
                            itemView.findViewById<RecyclerView>(R.id.rv_options)
                        )

                        adapterOptions.add(
                            MultiTypeOptionAdapter(
                                groupsOptions[position],
                                this@AppBaseFragment,
                                applications?.get(position),
                                this@AppBaseFragment.ClickToShowInfoDialog(),
                                fragmentManager,
                                this@AppBaseFragment,
                                this@AppBaseFragment, context!!
                            )
                        )

                        itemView.findViewById<RecyclerView>(R.id.rv_options).layoutManager =
                            LinearLayoutManager(context)
                        itemView.findViewById<RecyclerView>(R.id.rv_options).adapter =
                            adapterOptions[position]
                    }

                } catch (ex: Exception) {
                    ex.message
                }

            }

            /**
             * ChangeTariffClick and CctvClick forward the tapped application to the adapter's
             * callbacks; nothing happens while a callback is null.
             */
            inner class ChangeTariffClick(
                private val holder: AppContractViewHolder,
                private val app: Application
            ) : View.OnClickListener {
                override fun onClick(view: View) {
                    onClickChangeTariff?.invoke(app)
                }

            }

            inner class CctvClick(
                private val holder: AppContractViewHolder,
                private val app: Application
            ) : View.OnClickListener {
                override fun onClick(view: View) {
                    onClickCctv?.invoke(app)
                }

            }

        }

    }

    /**
     * Reveals the promised-payment card for the first detail whose status equals either of the two
     * status literals, ignoring case, then stops. With no match, the card stays as the layout
     * defines it.
     */
    private fun getPromiseDetails() {
        enqueue<ArrayList<PromisePayDetail>>(
            client.promisePaymentsDetails(contract?.id)
            , object : RestFactory.CallbackResponse<ArrayList<PromisePayDetail>>() {
                override fun result(data: ArrayList<PromisePayDetail>) {
                    try {
                        cancelDialog()

                        data?.forEach {
                            if ("Просрочен".equals( it.status, true )
                                || "Активен".equals(it.status, true )) {

                                requireView().findViewById<CardView>(R.id.layoutPPDisabledCard).setGone(false)
                                requireView().findViewById<LinearLayout>(R.id.layoutPPDisabled).setGone(false)

                                val sum = getString(R.string.sum_byn, it.amount)

                                return

                            }
                        }
                    } catch (e: Exception) {
                        e.message
                    }
                }
            })

    }
    companion object {
        /**
         * WOT_LINK is the Intent extra key showDialog uses for wotLink. FACT is compared to
         * item.period ignoring case. WARGAMING_WOT is the name prefix that marks WoT options.
         */
        const val WOT_LINK = "WOT_LINK"
        private const val FACT = "fact"
        const val WARGAMING_WOT = "Wargaming WoT"
    }
}
