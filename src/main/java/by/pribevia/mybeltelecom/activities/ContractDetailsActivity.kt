/*
 * Shows one customer contract: a header card with name, tariff icon, balance and days left, and
 * four FrameLayout containers (main, payment, details, tariff change) that are shown or hidden as
 * fragments are pushed. The contract is read at creation from the ContractContainer singleton, and
 * intent extras can open straight into payment, repeat payment or info. EventBus events either
 * write balance, login and days into the contract in place or call getContract, which fetches
 * details over REST and stores the result back into ContractContainer. Openers set container
 * visibility before committing a fragment, and onBackStackChanged then reads that visibility to
 * adjust the header, tabs and the other containers. The options menu offers rename, password
 * change, details and payment history, the first two calling the backend.
 */
package by.pribevia.mybeltelecom.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.data.eventbus.EventChangeTariff
import by.pribevia.mybeltelecom.data.eventbus.UpdateEventContract
import by.pribevia.mybeltelecom.dialogs.ChangeContractPwdFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.dialogs.RenameContractFragmentDialog
import by.pribevia.mybeltelecom.fragments.contract.base.AppBaseFragment
import by.pribevia.mybeltelecom.fragments.contract.base.ContractBillFragment
import by.pribevia.mybeltelecom.fragments.contract.base.ContractDetailsFragment
import by.pribevia.mybeltelecom.fragments.contract.block.BlockFragment
import by.pribevia.mybeltelecom.fragments.contract.cctv.CctvLoginPasswordFragment
import by.pribevia.mybeltelecom.fragments.contract.changing.ChangingTariffsFragment
import by.pribevia.mybeltelecom.fragments.contract.extra.ExtraTariffFragment
import by.pribevia.mybeltelecom.fragments.contract.payment.TypesPaymentFragment
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.receiver.InstallCctvReceiver
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.rest.models.PaymentItem
import by.pribevia.mybeltelecom.rest.models.requests.ChangeContractPwd
import by.pribevia.mybeltelecom.rest.models.requests.RenameContractRequest
import by.pribevia.mybeltelecom.rest.models.response.ContractDetailsResponse
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.rest.models.response.UpdateBalanceModel
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.isVisible
import by.pribevia.mybeltelecom.utils.extentions.showPopupMenu

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.transitionseverywhere.TransitionManager

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call

/**
 * Listens for clicks on the two payment tabs and for back stack changes, which keep the containers
 * and header consistent after every fragment transaction.
 */
class ContractDetailsActivity : BaseActivity(), View.OnClickListener,
        FragmentManager.OnBackStackChangedListener {
    /**
     * The details request in flight. While it is non-null, getContract returns at once; every
     * callback outcome resets it to null so the next refresh can run.
     */
    private var call: Call<ContractDetailsResponse>? = null
    /**
     * Working contract, read with !! almost everywhere, so the code relies on it being set once
     * onCreate has passed; getContract replaces it with the fetched object.
     */
    internal var contract: Contract? = null
    var installCctvReceiver: InstallCctvReceiver? = null
    private var menu: Menu? = null
    /**
     * True when the activity was opened on the contract's main view; false after a payment,
     * repeat-payment or info shortcut, in which case onBackPressed finishes instead of walking
     * back through fragments.
     */
    var isMainShowOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contract_details)

        try {
            // Filled by the screen that starts this activity; nothing here loads the contract
            // itself.
            contract = ContractContainer.getInstance().contract

            // finish only schedules closing, so execution continues; a null contract then throws
            // at contract!!.id below, and the catch finishes and returns before any listener is
            // set.
            finishIfContractNull()
            // Registered by Utils.openCCTV when the CCTV app is missing; onDestroy unregisters it.
            installCctvReceiver = InstallCctvReceiver(contract!!.id)

            initViews()

            // Metal-phone contracts get only the header with login and balance (and the bill
            // fragment on request); other contracts get the header from their applications plus
            // the main fragment.
            if (contract!!.isPhoneMetal) {
                isMainShowOpened = true

                forPhoneMetalOnly()
            } else {
                isMainShowOpened = true

                applyData(contract?.applications)
                openFragmentForContract()
            }

            // Only one shortcut extra is honoured, checked in this order. Each clears
            // isMainShowOpened so a single back press closes the activity.
            if (intent.getBooleanExtra("icon_pay", false)) {
                isMainShowOpened = false

                if (contract!!.isPhoneMetal) {
                    setupPaymentFragmentForPayOnly()

                    // For metal-phone contracts the main container stays hidden so the pay-only
                    // form is the whole screen.
                    findViewById<FrameLayout>(R.id.container).isVisible = false
                } else {
                    // openPaymentFragment does nothing for a contract without applications, so the
                    // main view then stays on screen.
                    openPaymentFragment()
                }
            } else if (intent.getBooleanExtra("repeat_pay", false)) {
                isMainShowOpened = false

                setupPaymentFragmentForPayOnly()

            } else if (intent.getBooleanExtra("INFO", false)) {
                isMainShowOpened = false

                openInfoFragment()
            }

        } catch (e: Exception) {
            e.message

            finish()

            return
        }


        // When the soft keyboard closes while the CCTV login/password fragment is the one in the
        // main container, its password field is switched off through enableFieldPwd(false).
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.container)

                if (!isOpen)
                    if (currentFragment is CctvLoginPasswordFragment)
                        currentFragment.enableFieldPwd(false)
            }
        })
    }

    /**
     * Handles a chat push by reading the ticket id and restarting MainActivity on the support
     * section in a fresh task.
     */
    override fun openChatByPush(instance: String?) {
        // Stays 0 when the payload is empty or holds no ticket_id entry, and 0 is what gets sent.
        var ticketId = 0

        // The push payload looks like {"key":"value",...}; take the value of ticket_id
        if (!instance.isNullOrEmpty()) {

            // Example: {"type":"chat","ticket_id":"42"} loses its quotes and braces to give
            // type:chat,ticket_id:42, is split on commas, the entry starting with ticket_id is
            // picked, and splitting it on the colon yields 42.
            val cctvUriOther = instance.replace("[\"{}]".toRegex(), "")
            val firstTempList = cctvUriOther.split(",".toRegex()).dropLastWhile { it.isEmpty() }

            val cctvOther = firstTempList.firstOrNull { it.startsWith("ticket_id") }

            if (cctvOther != null) {
                val secondTempList = cctvOther.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                // A non-numeric value makes toInt throw NumberFormatException, and an entry with
                // nothing after the colon leaves no index 1.
                ticketId = secondTempList[1].toInt()
            }
        }

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("type", R.id.support)
        intent.putExtra("TYPE_CHAT_ID", ticketId)

        // CLEAR_TASK together with NEW_TASK removes this activity and everything under it, so
        // MainActivity becomes the only screen in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * finish only marks the activity for closing; the caller keeps running and must itself cope
     * with a null contract afterwards.
     */
    private fun finishIfContractNull() {
        if (contract == null) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        finishIfContractNull()

        // Guarded because EventBus throws when the same subscriber registers twice. On
        // registering, the latest sticky events of each subscribed type are delivered again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        // While paused the activity gets no events; only sticky ones are seen later, on the next
        // onResume.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Header for contracts without applications: ims icon, login as subtitle, and the custom name
     * or, when empty, the localized ims contract name as title.
     */
    private fun forPhoneMetalOnly() {
        applyImageForCell("ims", null)

        val subTitle = findViewById<TextView>(R.id.subTitle)
        subTitle.text = contract!!.login
        val title = findViewById<TextView>(R.id.titleContract)
        title.text = if (TextUtils.isEmpty(contract!!.contractName))
            localData.getContractName("ims").toString()
        else
            contract!!.contractName.toString()

        applyBalance()

        val headerCard = findViewById<CardView>(R.id.header_card)
        // Hidden only until the next back stack change; onBackStackChanged can make the header
        // card visible again.
        headerCard.visibility = View.GONE

        // The BILL extra opens the bill fragment on the back stack, with its menu kept visible.
        if (intent.getBooleanExtra("BILL", false)) {
            val fragment = ContractBillFragment.newInstance()
            fragment.isNeedHideMenu = false

            replaceFragment(R.id.container, fragment, true)
        }
    }


    /**
     * Runs on the main thread, as onMessageEvent does, so the contract fields are not written
     * while getContract replaces the contract. The same event type also reaches onMessageEvent,
     * which starts a refetch.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEventBalance(event: UpdateEventContract) {
        // Only events for this contract are applied. The balance is kept when the event carries
        // none, but error is always overwritten, so an event with a null error clears the banner.
        if (contract!!.id == event.id) {
            if (event.balance != null) {
                contract!!.balance = event.balance
            }

            contract!!.error = event.error

            // The subscriber already runs on the main thread, so runOnUiThread executes the block
            // immediately rather than posting it.
            runOnUiThread {
                try {
                    applyBalance()
                    checkErrorForContract()

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Sticky subscriber for balance refresh results: login, balance and terminateIn are copied
     * only when present, the header is redrawn, and the event is removed so the next register does
     * not deliver it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEventUpdateBalance(event: UpdateBalanceModel) {
        try {
            if (contract!!.id == event.id) {
                if (event.login != null)
                    contract!!.login = event.login

                if (event.balance != null) {
                    contract!!.balance = event.balance
                }

                if (event.terminateIn != null) {
                    contract!!.terminateIn = event.terminateIn
                }

                applyBalance()
            }

            // Removed whether or not the id matched, so an event for another contract is dropped
            // here as well.
            EventBus.getDefault().removeStickyEvent(event)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Publishes the applications to ContractContainer, where AppBaseFragment can read them, then
     * shows that fragment in the main container; with no applications the phone-metal header is
     * used instead.
     */
    private fun openFragmentForContract() {
        try {
            if (contract!!.applications.size >= 1) {
                ContractContainer.getInstance().applications = contract!!.applications

                // Pushed on the back stack as its first entry; onBackPressed treats a count of 1
                // as the root and finishes.
                replaceFragment(R.id.container, AppBaseFragment().newInstance(), true)

            } else {
                forPhoneMetalOnly()
            }

        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * A tariff change triggers a refetch without rebuilding the main fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventChangeTariff) {
        getContract(false)
    }

    /**
     * Refetches this contract's details. With openFragmentContract true the main fragment is
     * rebuilt from the new data; in every case the error banner is refreshed.
     */
    fun getContract(openFragmentContract: Boolean) {
        // Single-flight: a call made while a request is pending is ignored, and only the pending
        // request's result is applied.
        if (call != null) {
            return
        }

        call = client!!.getContractDetails(contract!!.id)

        enqueue(call!!, object : RestFactory.CallbackResponse<ContractDetailsResponse>() {
            override fun result(data: ContractDetailsResponse) {
                call = null

                cancelProgressDialog()

                // The fetched object replaces the working contract and is also stored, with its
                // applications, in the singleton, so later reads from ContractContainer see the
                // fresh data.
                contract = data.contract
                ContractContainer.getInstance(contract)

                if (openFragmentContract) {
                    openFragmentForContract()
                }

                checkErrorForContract()
            }

            override fun showIfFailure(message: String) {
                super.showIfFailure(message)
                // Reset on failure and on user cancel as well; otherwise every later refresh would
                // return early.
                call = null
            }

            override fun cancelFromUser() {
                super.cancelFromUser()
                call = null
            }
        })
    }

    /**
     * Picks the preset amount for the pay-only form: the amount of the repeated payment passed in
     * the intent, else the first bill phone's amount, else 0.
     */
    private fun setupPaymentFragmentForPayOnly() {
        var item: PaymentItem? = null

        if (intent.hasExtra("repeat_pay_data")) {
            item = intent.getSerializableExtra("repeat_pay_data") as PaymentItem
        }

        var sumFloat = 0f

        val sum = item?.amount


        if (item != null && sum != null) {
            // Example: a repeated payment with amount 12.5 presets 12.5 in the form.
            sumFloat = sum.toFloat()

        } else {
            // first() throws NoSuchElementException when billPhones is empty; the exception
            // reaches the caller's catch, which in onCreate finishes the activity.
            val billPhone = contract!!.billPhones
                    .first()

            sumFloat = billPhone.amount?.toFloat() ?: 0f
        }

        openPaymentFragmentForPayOnly(sumFloat)
    }

    /**
     * Pay-only variant with other actions turned off. It is pushed into container_payment, which
     * is made visible while the main container is hidden, so onBackStackChanged takes its payment
     * branch.
     */
    fun openPaymentFragmentForPayOnly(initSum: Float) {
        val fragment = TypesPaymentFragment()
        fragment.sumToInput = initSum
        fragment.isOtherActionsEnabled = false

        replaceFragment(R.id.container_payment, fragment, true)

        findViewById<FrameLayout>(R.id.container_payment).isVisible = true
        findViewById<FrameLayout>(R.id.container)?.isVisible = false
    }

    /**
     * isItBank is true from the wallet tab and false from the promised-payment tab. The preset sum
     * is the first bill phone's amountFloat when bill phones exist, otherwise the contract price.
     */
    private fun openPaymentFragment(isItBank: Boolean = true) {
        // Nothing happens for a contract without applications: no fragment is pushed and no
        // container changes.
        if (contract!!.applications != null && contract!!.applications.isNotEmpty()) {

            val amountFl = if (contract!!.billPhones != null && contract!!.billPhones.isNotEmpty()) {
                contract!!.billPhones
                        .first().amountFloat

            } else {
                contract!!.price
            }

            val fragment = TypesPaymentFragment()
            fragment.sumToInput = amountFl
            fragment.isBank = isItBank

            replaceFragment(R.id.container_payment, fragment, true)

            findViewById<FrameLayout>(R.id.container_payment).isVisible = true
            findViewById<FrameLayout>(R.id.container)?.isVisible = false
        }
    }

    /**
     * Shows ContractDetailsFragment for the working contract; with container_details visible,
     * onBackStackChanged hides the days card and error banner and keeps the header.
     */
    internal fun openInfoFragment() {
        replaceFragment(R.id.container_details,
                ContractDetailsFragment.newInstance(contract!!), true)

        findViewById<FrameLayout>(R.id.container_details).isVisible = true
        findViewById<FrameLayout>(R.id.container)?.isVisible = false
    }

    /**
     * Pushes the tariff change screen for the given application and hides the scroll view and main
     * container, so onBackStackChanged finds only container_change_tariff open and takes its last
     * branch.
     */
    fun openChangeTariffFragment(app: Application) {
        val fragment = ChangingTariffsFragment.newInstance()
        fragment.application = app

        replaceFragment(R.id.container_change_tariff, fragment, true)

        findViewById<NestedScrollView>(R.id.container_nested_scroll)?.isVisible = false
        findViewById<FrameLayout>(R.id.container)?.isVisible = false
        findViewById<FrameLayout>(R.id.container_change_tariff).isVisible = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.contract_detailed, menu)

        // Kept as a field; the popup built in onOptionsItemSelected uses its own local menu
        // instead.
        this.menu = menu

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Settings opens a popup anchored to the toolbar item's view. Its resource depends on
            // the contract kind: metal phone, individual (btkId set and not isUser), or the
            // general menu.
            R.id.menu_settings -> {
                val view = findViewById<View>(R.id.menu_settings)

                if (contract != null) {
                    val menuId: Int
                    menuId = if (contract!!.isPhoneMetal) {
                        R.menu.contract_details_menu_metal
                    } else {
                        if (contract!!.btkId != null &&
                                !contract!!.isUser) {
                            R.menu.contract_details_menu_individual

                        } else {
                            R.menu.contract_details_menu
                        }
                    }

                    // Every branch returns true except unknown items, which report unhandled to
                    // the popup.
                    val menu = context.showPopupMenu(menuId, view) { menuItem ->
                            when (menuItem.itemId) {
                                R.id.item_change_pass -> {
                                    // The password dialog opens only for contracts with a btkId
                                    // that are user contracts; otherwise the tap does nothing yet
                                    // still counts as handled.
                                    if (contract!!.btkId != null && contract!!.isUser) {
                                        val cancel = getStringForLayoutByKey("change_appl_psw")
                                        val okText = (getStringForLayoutByKey("number_service")
                                                + " " + contract!!.btkId)

                                        ChangeContractPwdFragmentDialog
                                                .newInstance(cancel, okText)
                                                .setOnResultListener { pwd: ChangeContractPwd -> callChangePwd(pwd) }
                                                .show(supportFragmentManager)
                                    }

                                    return@showPopupMenu true
                                }

                                R.id.item_details -> {
                                    openInfoFragment()

                                    return@showPopupMenu true
                                }

                                R.id.item_payment_history ->{
                                    showHistory()

                                    return@showPopupMenu true
                                }

                                R.id.item_rename -> {
                                    val cancel = getStringForLayoutByKey("rename_contract")
                                    val title = findViewById<TextView>(R.id.titleContract)

                                    RenameContractFragmentDialog
                                            .newInstance(cancel, null,
                                                title.text.toString())
                                            .setOnResultListener { result: String -> renameProcess(result) }
                                            .show(supportFragmentManager)

                                    return@showPopupMenu true
                                }

                                else ->{
                                    return@showPopupMenu false
                                }
                            }
                    }.menu

                    // Titles are replaced after the popup is built with localized strings by
                    // layout key, capitalized and prefixed with a space.
                    val itemsCount = menu.size()

                    for (i in 0 until itemsCount) {
                        val menuItem = menu.getItem(i)

                        when (menuItem.itemId) {
                            R.id.item_change_pass -> {
                                menuItem.title = " " + getStringForLayoutByKey("change_password").capitalize()
                            }

                            R.id.item_details -> {
                                menuItem.title = " " + getStringForLayoutByKey("ios.show_contract_details")
                                        .capitalize()
                            }

                            R.id.item_payment_history -> {
                                menuItem.title = " " + getStringForLayoutByKey("ios.payment_history")
                                        .capitalize()
                            }

                            R.id.item_rename -> {
                                menuItem.title = " " + getStringForLayoutByKey("renaming").capitalize()
                            }
                        }
                    }
                }
                // The popup handles the choice itself; the base class still receives the settings
                // item.
                return super.onOptionsItemSelected(item)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens payment history in MainActivity for this contract in a fresh task. The label is the
     * first application's tariff name followed by btkId in parentheses, e.g. tariff X and btkId
     * 123 give X (123); without a tariff name it is btkId alone.
     */
    internal fun showHistory() {
        val intentData = Intent(this, MainActivity::class.java)
        intentData.putExtra(NEED_CHOOSE_FRAGMENT, R.id.payments)
        intentData.putExtra("TYPE_PAYMENT_ID", contract?.id)
        intentData.putExtra("TYPE_PAYMENT_NAME", contract?.contractName)
        intentData.putExtra("TYPE_PAYMENT_NUMBER",
                if (contract!!.applications.isNotEmpty()
                        && contract!!.applications[0] != null
                        && contract!!.applications[0].tariff != null
                        && contract!!.applications[0].tariff!!.name != null)
                    contract!!.applications[0].tariff!!.name + " (" + contract!!.btkId + ")"
                else
                    contract!!.btkId)

        intentData.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intentData)
    }

    /**
     * Wires the tabs, toolbar and menu, sets the banner, then sets tab visibility from what the
     * contract allows.
     */
    override fun initViews() {
        // Animates the visibility changes made next inside the root view.
        TransitionManager.beginDelayedTransition(findViewById<ViewGroup>(R.id.activity_root_view))

        supportFragmentManager.addOnBackStackChangedListener(this)

        findViewById<LocalizedTextView>(R.id.tab_wallet)?.setOnClickListener(this)
        findViewById<LocalizedTextView>(R.id.tab_promised)?.setOnClickListener(this)

        initToolbar()
        initMenu()
        checkErrorForContract()

        if (contract == null) {
            finish()
        }

        try {
            val tabPromised = findViewById<LocalizedTextView>(R.id.tab_promised)
            // Promised-payment tab shows for non-telephony contracts, CCTV contracts (isCctv == 1)
            // or when a promised payment is allowed; INVISIBLE keeps its space in the tab row.
            tabPromised?.visibility = if (!contract!!.isTelephony || contract!!.isCctv == 1
                    || contract!!.isCanApplyPromisedPayment)
                View.VISIBLE
            else
                View.INVISIBLE

            val tabExpress = findViewById<LocalizedTextView>(R.id.tab_wallet)
            // Wallet tab shows when express or assist payment is allowed.
            tabExpress?.visibility = if (contract!!.isCanApplyExpressPayment || contract!!.isCanApplyAssistPayment)
                View.VISIBLE
            else
                View.INVISIBLE

        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Banner priority: a server error message first, then the blocking notice, otherwise the
     * banner is emptied and hidden. The blocking notice is suppressed while the details container
     * is open.
     */
    private fun checkErrorForContract() {
        try {
            if (contract!!.error != null) {
                val errorText = findViewById<LocalizedTextView>(R.id.error)

                if (errorText != null) {
                    errorText.text = contract!!.error.message
                }

                findViewById<LocalizedTextView>(R.id.error)?.visibility = View.VISIBLE

            } else {
                if (contract!!.isHasBlocking) {
                    findViewById<LocalizedTextView>(R.id.error)?.text = localData.getStringForLayoutByKey("has_blocking")

                    val isDetailedOpen = findViewById<FrameLayout>(R.id.container_details).isVisible

                    if (isDetailedOpen) {
                        findViewById<LocalizedTextView>(R.id.error)?.isVisible = false
                    } else {
                        findViewById<LocalizedTextView>(R.id.error)?.visibility = View.VISIBLE

                        // Tapping the blocking banner loops over all applications: one with an
                        // active, non-forced blocking history entry or a blocking object opens
                        // BlockFragment in the main container, one with neither shows a no-data
                        // toast, so several applications can each push a fragment or toast.
                        findViewById<LocalizedTextView>(R.id.error)?.setOnClickListener {
                            try {
                                for (application in contract!!.applications) {
                                    if (application.blockingHistories != null && !application.blockingHistories.isEmpty()) {
                                        synchronized(application.blockingHistories) {
                                            for (i in 0 until application.blockingHistories.size) {
                                                // State is compared ignoring case; entries of type
                                                // forced never open the block screen.
                                                if (application.blockingHistories[i].state.equals(BlockFragment.ACTIVE, true) && !application.blockingHistories[i].type.equals("forced", true)) {
                                                    replaceFragment(R.id.container, BlockFragment.newInstance(contract!!), true)
                                                    (application.blockingHistories as java.lang.Object).notify()
                                                    break
                                                }
                                            }
                                        }
                                    } else if (application.blocking != null) {
                                        replaceFragment(R.id.container, BlockFragment.newInstance(contract!!), true)
                                    } else {
                                        showToastMessage(getStringForLayoutByKey("no_data"))
                                    }
                                }
                            } catch (e: Exception) {
                                e.message
                            }
                        }

                    }
                } else {
                    val errorText = findViewById<LocalizedTextView>(R.id.error)
                    if (errorText != null) {
                        errorText.text = ""
                    }

                    findViewById<LocalizedTextView>(R.id.error)?.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateEventContract) {
        // A matching id, compared ignoring case, triggers a refetch. onMessageEventBalance
        // receives the same event too, and because it stays sticky, each register in onResume
        // delivers it and refetches again.
        if (contract!!.id.equals(event.id, true)) {

            getContract(false)
        }
    }

    /**
     * Redraws the header from the passed applications or, when null, the contract's own. Only the
     * first application is read; an empty list throws at index 0 after balance and banner are
     * drawn, and the catch leaves the rest unchanged.
     */
    fun applyData(contractApplications: ArrayList<Application>? = null) {
        try {
            applyBalance()
            checkErrorForContract()

            val localApplications = contractApplications
                    ?: contract!!.applications

            // Subtitle is the tariff name when known, otherwise the application's btkLogin.
            if (localApplications[0].tariff != null &&
                    localApplications[0].tariff.name != null) {

                findViewById<TextView>(R.id.subTitle)?.text = localApplications[0].tariff.name
            } else {
                findViewById<TextView>(R.id.subTitle)?.text = localApplications[0].btkLogin.toString()
            }

            // Title order: custom contract name, else tariff name, else the localized no-tariff
            // text.
            if (TextUtils.isEmpty(contract!!.contractName)) {
                if (localApplications[0].tariff == null) {
                    findViewById<TextView>(R.id.titleContract).text = getStringForLayoutByKey("no_tariff")

                } else {
                    findViewById<TextView>(R.id.titleContract).text = localApplications[0].tariff.name
                }
            } else {
                val name = contract?.contractName
                findViewById<TextView>(R.id.titleContract)?.text = name

                // When the custom name differs from the login, the login is shown beneath it.
                if (name != contract!!.login) {
                    findViewById<TextView>(R.id.subNameContract)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.subNameContract)?.text = contract!!.login
                }
            }

            // Icon comes from the tariff group name, with btkId choosing a zala variant; no tariff
            // hides the icon.
            if (localApplications[0].tariff == null) {
                applyImageForCell("", "")
            } else {
                applyImageForCell(localApplications[0].tariff.group.name, localApplications[0].tariff.btkId)
            }

            // Rebuilds the options menu so it reflects the redrawn contract.
            supportInvalidateOptionsMenu()
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Draws balance, days left and price. Without a balance the amount is hidden (space kept) and
     * the no-debt layout shown, and the days card is left as it is.
     */
    private fun applyBalance() {
        if (contract!!.balance == null) {
            if (findViewById<TextView>(R.id.balanceContract) != null) {
                findViewById<TextView>(R.id.balanceContract).visibility = View.INVISIBLE
            }

            findViewById<LinearLayout>(R.id.iron_no_deb)?.visibility = View.VISIBLE

        } else {
            if (findViewById<TextView>(R.id.balanceContract).visibility == View.INVISIBLE) {
                findViewById<TextView>(R.id.balanceContract)?.visibility = View.VISIBLE
            }

            // Two decimals with a comma separator: 12.5 becomes 12,50. String.format uses the
            // default locale, so the separator may already be a comma.
            findViewById<TextView>(R.id.balanceContract)?.text = String
                    .format("%.2f", contract!!.balance)
                    .replace(".", ",")

            // A zero balance on a metal-phone or telephony contract shows the no-debt layout in
            // place of the balance row.
            if ((contract!!.isPhoneMetal || contract!!.isTelephony) &&
                    contract!!.balance == 0f) {

                findViewById<LinearLayout>(R.id.iron_no_deb)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layoutBalance)?.visibility = View.GONE

            } else {
                findViewById<LinearLayout>(R.id.iron_no_deb)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.layoutBalance)?.visibility = View.VISIBLE
            }

            // With neither days nor price known the card is hidden and nothing more is drawn.
            if (contract!!.terminateIn == null &&
                    contract!!.price == null) {
                findViewById<CardView>(R.id.card_days_price)?.isVisible = false

                return
            }

            // The days/price card shows only on the root fragment of a non-metal contract.
            findViewById<CardView>(R.id.card_days_price)?.isVisible = isOneFragmentInStackAndNotMetalPhone()

            findViewById<TextView>(R.id.cost_contract)?.text = resources.getString(R.string.sum_byn,
                    contract!!.price.toString())

            // Overdue case: terminateIn of 0 or less with a negative balance, e.g. terminateIn -2
            // and balance -3.10, shows the text for 0 days in red and stops.
            if (contract!!.terminateIn != null && contract!!.terminateIn!! <= 0
                    && contract!!.balance < 0f) {
                findViewById<TextView>(R.id.days_contract)?.text = Utils.getDayAddition(0)

                findViewById<TextView>(R.id.days_contract).setTextColor(ContextCompat.getColor(this, R.color.red_error))

                return
            }

            // Otherwise a non-zero terminateIn is written as days (a null one sets null text),
            // while exactly 0 hides the terminate row and its divider.
            if (contract!!.terminateIn == null || contract!!.terminateIn != 0) {

                findViewById<TextView>(R.id.days_contract)?.text = contract!!.terminateIn
                        ?.run { Utils.getDayAddition(this) }

            } else {
                findViewById<LinearLayout>(R.id.lnr_terminate)?.isVisible = false
                findViewById<View>(R.id.line_terminate)?.isVisible = false
            }
        }
    }

    /**
     * Maps the group name to an icon; for zala, btkId is checked against LocalData's smart,
     * interactive and on-air arrays in that order. An unknown or empty name gives -1, which hides
     * the icon but keeps its space.
     */
    private fun applyImageForCell(nameType: String?, btkId: String?) {
        val icId = when (nameType) {
            "byfly" -> R.drawable.icon_tariff_internet
            "zala" -> {
                if (!TextUtils.isEmpty(btkId) && LocalData.SMART_ARRAY.contains(btkId)) {
                    R.drawable.icon_zala_smart_blue

                } else if (!TextUtils.isEmpty(btkId) && LocalData.INTERACTIVE_ARRAY.contains(btkId)) {
                    R.drawable.icon_zala_interactive_blue

                } else if (!TextUtils.isEmpty(btkId) && LocalData.ON_AIR_ARRAY.contains(btkId)) {
                    R.drawable.icon_zala_on_air_blue

                } else {
                    R.drawable.icon_tariff_zala
                }
            }
            "cctv" -> R.drawable.icon_tariff_cctv
            "ims" -> R.drawable.icon_tariff_ims
            "maxiphone" -> R.drawable.icon_tariff_maxiphone
            "smarthouse" -> R.drawable.icon_tariff_smarthouse
            "package" -> R.drawable.icon_tariff_packages

            else -> -1
        }

        if (icId != -1) {
            findViewById<ImageView>(R.id.icon)?.setImageResource(icId)
            findViewById<ImageView>(R.id.icon)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.icon)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Wallet tab: full payment screen for ordinary contracts, pay-only form preset from bill
     * phones for metal and telephony ones. Promised tab opens the payment screen with isBank
     * false.
     */
    override fun onClick(v: View) {
        try {
            when (v.id) {
                R.id.tab_wallet -> if (!contract!!.isPhoneMetal &&
                        !contract!!.isTelephony) {
                    openPaymentFragment(true)

                } else {
                    setupPaymentFragmentForPayOnly()
                }

                R.id.tab_promised -> {
                    openPaymentFragment(false)
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Sends the new password for the first application of the contract; only the success callback
     * is overridden, showing an info dialog whose result listener does nothing.
     */
    internal fun callChangePwd(pwd: ChangeContractPwd) {
        enqueue(client!!.changeContractPwd(contract!!.id, contract!!.applications[0].id, pwd),
                object : RestFactory.CallbackResponse<ResponseBody>() {
                    override fun result(data: ResponseBody) {
                        cancelDialog()

                        InfoFragmentDialog
                                .newInstance(getStringForLayoutByKey("request_send"),
                                        getStringForLayoutByKey("mobile.password_change_time"), false)
                                .show(supportFragmentManager)
                                .setOnResultListener { t: Any? -> }
                    }
                })
    }

    /**
     * On a success status the new name goes into the singleton's contract and the title view; the
     * working contract sees it when it is the same object, as after onCreate and getContract. A
     * failed status changes nothing.
     */
    internal fun renameProcess(result: String) {
        enqueue(client!!.changeContractName(contract!!.id, RenameContractRequest(result)),
                object : RestFactory.CallbackResponse<StatusResponse>() {
                    override fun result(data: StatusResponse) {
                        cancelProgressDialog()

                        if (data.isSuccess) {
                            ContractContainer.getInstance().contract!!.contractName = result

                            findViewById<TextView>(R.id.titleContract)
                                    .text = result
                        }
                    }
                })
    }

    /**
     * Order: a listener can veto; shortcut entries close the activity; a visible
     * ExtraTariffFragment that handles back consumes it; an open drawer closes; a back stack of 0
     * or 1 finishes with RESULT_OK; otherwise the main container is shown and the top fragment
     * popped.
     */
    override fun onBackPressed() {
        if (backPressedListener?.isBackCanBePressed == false) return

        if (!isMainShowOpened) {
            finish()

            return
        }

        val fragPayMoreDetails = supportFragmentManager.findFragmentByTag("ExtraTariffFragment")

        if (fragPayMoreDetails is ExtraTariffFragment) {
            if (fragPayMoreDetails.isVisible &&
                    fragPayMoreDetails.javaClass.simpleName == ExtraTariffFragment::class.java.simpleName &&
                    fragPayMoreDetails.isNeedBackPressed()) {
                return
            }
        }

        try {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)

            } else if (supportFragmentManager.backStackEntryCount <= 1) {
                setResult(Activity.RESULT_OK)
                finish()

            } else {
                // Making the main container visible before the pop means onBackStackChanged takes
                // its main branch and hides the other containers.
                val isDetailVisible = findViewById<FrameLayout>(R.id.container)
                isDetailVisible?.isVisible = true

                val activeFragment = title

                super.onBackPressed()
            }

        } catch (e: Exception) {
            e.message
            // If anything above throws, the default back handling still runs.
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Paired with the listener added in initViews.
        supportFragmentManager.removeOnBackStackChangedListener(this)
        unregisterReceiver()
    }

    /**
     * The catch absorbs the IllegalArgumentException Android throws for a receiver that was never
     * registered; the field is then left as it is.
     */
    private fun unregisterReceiver() {
        try {
            val receiver = installCctvReceiver
            if (receiver != null) {
                unregisterReceiver(receiver)
                installCctvReceiver = null
            }
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * Runs after every back stack change. It reads the four containers' visibility and takes the
     * first open one in the order main, details, payment, tariff change, then decides the header
     * from the stack depth.
     */
    override fun onBackStackChanged() {
        val isMainOpen = findViewById<FrameLayout>(R.id.container).isVisible
        val isPayOpen = findViewById<FrameLayout>(R.id.container_payment).isVisible
        val isDetailOpen = findViewById<FrameLayout>(R.id.container_details).isVisible
        val isChangingTariff = findViewById<FrameLayout>(R.id.container_change_tariff).isVisible

        // The tab row appears only on the main view and only when at least one payment kind is
        // allowed.
        findViewById<LinearLayout>(R.id.lnr_tabs).isVisible = isMainOpen && (contract!!.isCanApplyAssistPayment
                || contract!!.isCanApplyExpressPayment ||
                contract!!.isCanApplyPromisedPayment)

        if (isMainOpen) {
            showToggleBackButtonAndHandle()
            changeBackButtonImage(R.drawable.icon_back)

            val fragment = supportFragmentManager.fragments[0]

            // Only an AppBaseFragment at index 0 of the manager's fragments gets its title
            // refreshed.
            if (fragment is AppBaseFragment) {
                fragment.setTitle()
            }

            // On the main view the days card shows when terminateIn is at least 1 or on the root
            // of a non-metal contract.
            val isVisible = isContractNotTerminating() || isOneFragmentInStackAndNotMetalPhone()

            findViewById<CardView>(R.id.card_days_price)?.isVisible = isVisible

            findViewById<FrameLayout>(R.id.container_details)?.isVisible = false
            findViewById<FrameLayout>(R.id.container_payment)?.isVisible = false
            findViewById<FrameLayout>(R.id.container_change_tariff)?.isVisible = false
            findViewById<NestedScrollView>(R.id.container_nested_scroll)?.isVisible = true

            checkErrorForContract()

        } else if (isDetailOpen) {
            findViewById<FrameLayout>(R.id.container)?.isVisible = false
            findViewById<CardView>(R.id.header_card)?.isVisible = true
            findViewById<FrameLayout>(R.id.container_details)?.isVisible = true
            findViewById<CardView>(R.id.card_days_price)?.isVisible = false
            findViewById<NestedScrollView>(R.id.container_nested_scroll)?.isVisible = true
            findViewById<LocalizedTextView>(R.id.error)?.isVisible = false

        } else if (isPayOpen) {
            findViewById<FrameLayout>(R.id.container_details)?.isVisible = false
            findViewById<CardView>(R.id.header_card)?.isVisible = false
            findViewById<FrameLayout>(R.id.container)?.isVisible = false
            findViewById<FrameLayout>(R.id.container_payment)?.isVisible = true
            findViewById<NestedScrollView>(R.id.container_nested_scroll)?.isVisible = true

        } else if (isChangingTariff) {
            findViewById<FrameLayout>(R.id.container_details)?.isVisible = false
            findViewById<CardView>(R.id.header_card)?.isVisible = false
            findViewById<FrameLayout>(R.id.container)?.isVisible = false
            findViewById<FrameLayout>(R.id.container_change_tariff)?.isVisible = true
        }

        // Deeper than one entry hides header and days card unless details are open; otherwise the
        // header shows unless payment is open.
        if (supportFragmentManager.backStackEntryCount > 1 && !isDetailOpen) {
            hideHeader()
        } else {
            if (!isPayOpen) {
                findViewById<CardView>(R.id.header_card)?.isVisible = true
            }
        }
    }

    /**
     * Hides the header card and the days/price card together.
     */
    fun hideHeader() {
        findViewById<CardView>(R.id.header_card)?.isVisible = false
        findViewById<CardView>(R.id.card_days_price)?.isVisible = false
    }

    /**
     * Shows the header; the days card shows when terminateIn is null or below 1, or on the root of
     * a non-metal contract.
     */
    fun backToStartUI() {
        findViewById<CardView>(R.id.header_card)?.isVisible = true
        findViewById<CardView>(R.id.card_days_price)?.isVisible = !isContractNotTerminating() ||
                isOneFragmentInStackAndNotMetalPhone()
    }

    /**
     * True only with exactly one back stack entry, the root fragment, on a non-metal contract.
     */
    fun isOneFragmentInStackAndNotMetalPhone(): Boolean {
        return if (supportFragmentManager.backStackEntryCount == 1 && !contract!!.isPhoneMetal) {
            true
        } else {
            false
        }
    }

    /**
     * True when terminateIn is known and at least 1: 5 gives true, 0 or null give false.
     */
    fun isContractNotTerminating(): Boolean {
        return contract!!.terminateIn != null && contract!!.terminateIn!! >= 1
    }

    /**
     * Process-wide holder that carries the selected contract and its applications between screens;
     * it outlives this activity until removeContract clears both.
     */
    class ContractContainer {
        var contract: Contract? = null
        /**
         * Set by getInstance(contract) and by openFragmentForContract.
         */
        var applications: ArrayList<Application>? = null

        fun removeContract() {
            contract = null
            applications = null
        }

        /**
         * Deep copy through a Gson round trip with a fixed date format, so edits to the copy do
         * not reach the held contract.
         */
        fun contractCopy(): Contract {
            val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create()

            val json = gson.toJson(contract)
            val type = object : TypeToken<Contract>() {}.type
            return gson.fromJson(json, type)
        }

        companion object {
            private var instance: ContractContainer? = null

            /**
             * Replaces the held contract and takes its applications; the contract is stored first,
             * so a null argument is kept before contract!! throws.
             */
            fun getInstance(contract: Contract?): ContractContainer {
                if (instance == null) {
                    instance = ContractContainer()
                }

                instance!!.contract = contract
                instance!!.applications = contract!!.applications

                return instance!!
            }

            /**
             * Creates the holder on first use and leaves its contents untouched; creation has no
             * locking.
             */
            fun getInstance(): ContractContainer {
                if (instance == null) {
                    instance = ContractContainer()
                }

                return instance!!
            }
        }
    }

}
