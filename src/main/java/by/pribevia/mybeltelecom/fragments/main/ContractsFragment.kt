/*
 * Shows the user's contracts as a paged, pull-to-refresh list built on PTRFragmentPagingRequest,
 * which supplies the shared list, the last page response, the REST client and enqueue. getCall
 * feeds pages into list, and processArray switches between the list and an empty view after each
 * load. onCellClick sends row taps to the delete, force-update, password or details flows, and
 * fetches contract details before it opens ContractDetailsActivity. EventBus subscriptions,
 * registered in onCreate and removed in onDestroy, patch contracts in place or trigger reloads
 * when contracts are added, deleted or rebalanced. Balance updates that arrive before any data are
 * queued and replayed once a non-empty list is shown, and onStart reloads when flagged or when the
 * last load is over an hour old.
 */
package by.pribevia.mybeltelecom.fragments.main

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity.ContractContainer
import by.pribevia.mybeltelecom.adapters.ContractsAdapter
import by.pribevia.mybeltelecom.adapters.RVClickListener
import by.pribevia.mybeltelecom.adapters.helpers.OnStartDragListener
import by.pribevia.mybeltelecom.adapters.helpers.SimpleItemTouchHelperCallback
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.data.eventbus.AddContractEvent
import by.pribevia.mybeltelecom.data.eventbus.DeleteContractEvent
import by.pribevia.mybeltelecom.data.eventbus.UpdateEventContract
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.dialogs.PasswordDialog
import by.pribevia.mybeltelecom.fragments.PTRFragmentPagingRequest
import by.pribevia.mybeltelecom.fragments.add_service.SelectCategoryFragment
import by.pribevia.mybeltelecom.fragments.contract.add.AddContractByLoginFragment
import by.pribevia.mybeltelecom.fragments.main.profile.ProfileFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.rest.models.requests.PwdContract
import by.pribevia.mybeltelecom.rest.models.response.ContractDetailsResponse
import by.pribevia.mybeltelecom.rest.models.response.Notifications
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.rest.models.response.UpdateBalanceModel
import by.pribevia.mybeltelecom.ui.MarginItemDecoration
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.showAlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.transitionseverywhere.TransitionManager
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call

/**
 * Acts as the adapter's click listener, the buttons' click listener and the drag starter, so the
 * adapter and ItemTouchHelper call back into this instance.
 */
class ContractsFragment : PTRFragmentPagingRequest<Contract>(), RVClickListener<Contract>, View.OnClickListener,
    OnStartDragListener {

    private var listLayout: View? = null
    private var mainContent: ViewGroup? = null
    internal var contractsAdapter: ContractsAdapter? = null
    private var contractProgressBar: ProgressBar? = null
    private var mItemTouchHelper: ItemTouchHelper? = null
    private var emptyController: SwipeRefreshLayout? = null
    /**
     * Set when a contract is added while the fragment is not visible; onStart then does a clean
     * reload instead of the timer check and resets the flag.
     */
    private var shouldDataBeUpdated = false
    /**
     * Wall-clock time of the last getData call; while it is null, checkTimer does nothing.
     */
    private var timerUpdate: Long? = null
    /**
     * Set by every DeleteContractEvent whatever its status; canLoadNext consumes it and may force
     * a full reload.
     */
    private var wasDeletedContract = false

    /**
     * Balance updates received while list is empty; hideEmptyView drains them through
     * applyDataForBalance after a non-empty load.
     */
    private val pendingUpdateBalanceModels = ArrayList<UpdateBalanceModel>()

    /**
     * onCellClick ignores a tap that comes within defaultInterval milliseconds of the previous
     * accepted tap.
     */
    private var lastTimeClicked = 0L
    /**
     * Cleared while a contract details request is in flight, so a second tap cannot start another;
     * the callback's cancelDialog sets it back.
     */
    private var isCellClickEnabled = true
    private var defaultInterval = 500

    /**
     * True after the last processArray saw no contracts; onStart then leaves the progress bar
     * hidden while reloading.
     */
    private var listIsEmpty = false

    companion object {

        fun newInstance(): ContractsFragment {
            return ContractsFragment()
        }

        /**
         * Request codes for startActivityForResult results; ADD_CONTRACT is only checked in
         * onActivityResult.
         */
        private val ADD_CONTRACT = 32
        val CONTRACT_DETAILS = 33
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus rejects a second registration of the same subscriber, so the check keeps this
        // safe to repeat. Sticky events are delivered at registration, before any page loads,
        // which is why balance updates can meet an empty list.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        setHasOptionsMenu(true)
        Utils.updateWidgets(context!!)
        Utils.updateWidgetsSingleContract(context!!)
        handleNotifications()
    }

    private fun handleNotifications() {
        // Each distinct notification, after toSet removes duplicates, with action "2fa" opens its
        // own 2FA dialog.
        enqueue(client.notifications, object : RestFactory.CallbackResponse<Notifications>() {
            override fun result(data: Notifications) {
                for (it in data.notifications.toSet()) {
                    if (it.action == "2fa") {
                        show2FADialog(
                            getStringForLayoutByKey("mobile.connect_2fa_title"),
                            getStringForLayoutByKey("mobile.connect_2fa_desc")
                        )
                    }
                }
            }
        })
    }

    private fun show2FADialog(title: String, desc: String) {
        // Resets the never-show flag in UserStorage before the prompt appears; the lambda given to
        // showAlertDialog replaces the container with ProfileFragment.
        with(UserStorage.getInstance(context!!)) {
            setNeverShow2FA(false)
        }
        showAlertDialog(this.context!!, title, desc, false, {
            replaceFragment(by.pribevia.my.R.id.container, ProfileFragment.newInstance(), true)
        })
    }

    private fun showErrorContractDialog(item: Contract) {
        with(UserStorage.getInstance(context!!)) {
            setNeverShow2FA(false)
        }
        // The dialog's action hands the contract to deleteContract, which asks for confirmation
        // again before any server call.
        showAlertDialog(this.context!!, getStringForLayoutByKey("problem_with_service"),
            getStringForLayoutByKey("problem_with_service_desc"), false, {
                deleteContract(item)
            })
    }

    override fun getTitle(): String {
        return getStringForLayoutByKey("android.my_account")
    }

    override fun onStart() {
        super.onStart()
        // Loaded data is reused when no reload is flagged and is refreshed only if the last load
        // is over an hour old. An empty list or a flag set by AddContractEvent forces a clean
        // reload without the blocking dialog.
        if (!shouldDataBeUpdated && list.isNotEmpty()) {
            checkTimer()
        } else {
            shouldDataBeUpdated = false
            getData(false, true)
            if (contractProgressBar != null) {
                // The spinner stays hidden when the previous load came back empty.
                if (!listIsEmpty) {
                    contractProgressBar!!.visibility = View.VISIBLE
                }
            }
        }

        baseActivity.navigationView.setCheckedItem(R.id.account)
    }

    override fun onResume() {
        super.onResume()
        baseActivity.navigationView.setCheckedItem(R.id.account)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initViews(view: View) {
        super.initViews(view)
        this.emptyController = view.findViewById(R.id.emptyController)
        // Pull-to-refresh on the empty view stops its own spinner at once and runs a clean reload
        // with showDialog true.
        emptyController!!.setOnRefreshListener {
            if (emptyController!!.isRefreshing) {
                emptyController!!.isRefreshing = false
            }
            getData(true, true)
        }
        listLayout = view.findViewById(R.id.listLayout)
        mainContent = view.findViewById(R.id.mainContent)
        contractProgressBar = view.findViewById(by.pribevia.my.R.id.contractProgressBar)
        view.findViewById<View>(R.id.addNewContract).setOnClickListener(this)
        view.findViewById<View>(R.id.addService).setOnClickListener(this)
        view.findViewById<View>(by.pribevia.my.R.id.btAddService).setOnClickListener(this)

        val fabMenuAdd: View = view.findViewById(by.pribevia.my.R.id.btAddService)
        fabMenuAdd.visibility = View.VISIBLE

        // The inherited adapter must be the ContractsAdapter made in getAdapter; any other type
        // makes this cast throw.
        contractsAdapter = adapter as ContractsAdapter
        contractsAdapter!!.setDragStartListener(this)

        // ItemTouchHelper drives drag gestures through the adapter via
        // SimpleItemTouchHelperCallback. It must be attached before onStartDrag can be called.
        val callback = SimpleItemTouchHelperCallback(contractsAdapter!!)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(recyclerView)
        isCellClickEnabled = true

        recyclerView.addItemDecoration(MarginItemDecoration(resources.getDimension(R.dimen._16dp).toInt()))

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any downward scroll hides the add button, and an upward one hides it only while
                // it is shown; onScrollStateChanged shows it again once scrolling goes idle.
                if (dy > 0 || dy < 0 && requireView().findViewById<FloatingActionButton>(R.id.btAddService).isShown) {
                    requireView().findViewById<FloatingActionButton>(R.id.btAddService).hide()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requireView().findViewById<FloatingActionButton>(R.id.btAddService).show()
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            // addNewContract and btAddService both open AddContractByLoginFragment, while
            // addService opens the service category selection.
            R.id.addNewContract -> replaceFragment(
                by.pribevia.my.R.id.container,
                AddContractByLoginFragment.newInstance(),
                true
            )
            R.id.addService -> replaceFragment(
                by.pribevia.my.R.id.container,
                SelectCategoryFragment.newInstance(),
                true
            )
            by.pribevia.my.R.id.btAddService -> replaceFragment(
                by.pribevia.my.R.id.container,
                AddContractByLoginFragment.newInstance(),
                true
            )
        }
    }

    override fun getData(showDialog: Boolean, cleanData: Boolean) {
        super.getData(showDialog, cleanData)
        // Every getData call restamps timerUpdate, which checkTimer compares against one hour.
        timerUpdate = System.currentTimeMillis()
    }

    override fun canLoadNext(): Boolean {

        // After a deletion that leaves fewer than 9 contracts, paging is replaced by one clean
        // reload, and the flag is cleared so this happens once per deletion. Example: 9 contracts,
        // one deleted, size 8 < 9, so page one is reloaded.
        if (wasDeletedContract && list.size < 9) {
            wasDeletedContract = false
            getData(false, true)
            return false
        }

        // A list shorter than one page means no further pages; perPage falls back to 9 before any
        // response. Example: perPage 20 with 15 items stops paging.
        if (list.size < (response?.perPage ?: 9)) {
            return false
        }

        try {
            if (response != null) {
                // The next page loads only when a next page URL exists and the last row is fully
                // visible; an exception here is printed and treated as false.
                if (!TextUtils.isEmpty(response?.nextPageUrl)) {
                    return layoutManager.findLastCompletelyVisibleItemPosition() == list.size - 1
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_contacts
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.ic_left_menu_black)
        baseActivity?.apply {
            setTitleColorBlack()
            navigationView.setCheckedItem(R.id.account)
        }
    }

    override fun processArray(list: ArrayList<Contract>) {

        if(contractProgressBar!=null)
        contractProgressBar!!.visibility = View.GONE

        // Records emptiness for onStart and localData.contractWasAdded and swaps the views;
        // hideEmptyView also replays queued balance updates.
        if (list.isEmpty()) {
            showEmptyView()
            listIsEmpty = true
            localData.contractWasAdded = false
        } else {
            hideEmptyView()
            listIsEmpty = false
            localData.contractWasAdded = true
        }

    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        // Called by the adapter through OnStartDragListener; it relies on mItemTouchHelper, which
        // initViews sets.
        mItemTouchHelper!!.startDrag(viewHolder)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == CONTRACT_DETAILS && resultCode == RESULT_OK -> {
                // ContractContainer holds the copy edited by the details screen. indexOf finds the
                // entry equal to it, so Contract equality decides which row is replaced. The
                // container is cleared even when nothing matches.
                val contractCopy = ContractContainer.getInstance().contractCopy()
                val index = list.indexOf(contractCopy)
                if (index != -1) {
                    list.removeAt(index)
                    list.add(index, contractCopy)
                    contractsAdapter!!.notifyItemChanged(index)
                }
                ContractContainer.getInstance().removeContract()
            }

            // A successful add reloads the list from page one.
            requestCode == ADD_CONTRACT && resultCode == RESULT_OK -> getData(false, true)
        }


    }

    override fun getCall(page: Int): Call<PaginationResponse<Contract>> {
        return client.getContracts(page)
    }

    override fun getAdapter(): RecyclerView.Adapter<*> {
        // recyclerView is passed through a lambda, so the adapter reads the fragment's current
        // view whenever it calls it, not a value captured now.
        contractsAdapter = ContractsAdapter(list, this) { recyclerView }
        return contractsAdapter!!
    }

    override fun onCellClick(item: Contract, v: View, target: Int) {
        // prevent double click
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval){
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        // One Intent is built up across the branches, and only the details targets use it.
        val intent = Intent()

        if (target == ContractsAdapter.TRASH_ERROR_DIALOG) {
            showErrorContractDialog(item)
        } else if (target == ContractsAdapter.FORCE_UPDATE) {
            forceUpdateBalance(item)

        } else if (target == ContractsAdapter.TRASH_TARGET) {
            deleteContract(item)
        } else if (target == ContractsAdapter.SHOW_TARGET || target == ContractsAdapter.INFO_TARGET
            || target == ContractsAdapter.PAY_TARGET
        ) {
            intent.setClass(baseActivity, ContractDetailsActivity::class.java)
            val isPhoneMetal = item.isPhoneMetal

            //request detail info for metal
            if (target == ContractsAdapter.SHOW_TARGET && isPhoneMetal) {
                // For metal phones the details response picks the extra: BILL when bill phones
                // exist, otherwise INFO. The auth-error and extra checks below are skipped.
                if (!isCellClickEnabled)
                    return
                isCellClickEnabled = false

                enqueue(client.getContractDetails(item.id), object : RestFactory.CallbackResponse<ContractDetailsResponse>() {
                    override fun result(data: ContractDetailsResponse) {
                        cancelDialog()
                        ContractContainer.getInstance(data.contract)
                        if (data.contract.billPhones != null && !data.contract.billPhones!!.isEmpty()) {
                            intent.putExtra("BILL", true)
                            startActivityWithAnimation(intent)
                        } else {
                            intent.putExtra("INFO", true)
                            startActivityWithAnimation(intent)
                        }
                    }

                    // Re-enables cell taps whenever this callback's cancelDialog runs, including
                    // the explicit call in result.
                    override fun cancelDialog() {
                        super.cancelDialog()
                        isCellClickEnabled = true
                    }

                })
                return
            }

            // A SHOW tap on a contract with an auth error asks for the password instead of opening
            // details; other SHOW taps get no extra.
            if (target == ContractsAdapter.SHOW_TARGET && item.error != null && item.error!!.isAuthError) {
                //show password dialog
                showPasswordDialog(item)
                return
            } else if (target == ContractsAdapter.INFO_TARGET) {
                intent.putExtra("INFO", true)
            } else if (target == ContractsAdapter.PAY_TARGET) {
                intent.putExtra("icon_pay", true)
            }

            if (!isCellClickEnabled)
                return

            isCellClickEnabled = false

            // The fetched contract is stored in ContractContainer before the activity starts, and
            // onActivityResult later reads its copy back.
            enqueue(client.getContractDetails(item.id), object : RestFactory.CallbackResponse<ContractDetailsResponse>() {
                override fun result(data: ContractDetailsResponse) {
                    cancelDialog()
                    ContractContainer.getInstance(data.contract)
                    startActivityWithAnimation(intent)
                }

                override fun cancelDialog() {
                    super.cancelDialog()
                    isCellClickEnabled = true
                }
            })
        }
    }

    private fun forceUpdateBalance(item: Contract?) {
        // A null contract or id sends nothing; on success only the progress dialog is closed and
        // the status is not read.
        if (item != null && item.id != null) {
            enqueue(client.forceUpdateBalance(item.id), object : RestFactory.CallbackResponse<StatusResponse>() {
                override fun result(data: StatusResponse) {
                    cancelProgressDialog()
                }
            })
        }
    }

    /**
     * This is delivered on the UI thread. Fields are changed here, but the adapter is
     * notified only on the UI thread. The index is looked up when that runnable runs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateEventContract) {
        // Removing the sticky event first means it is handled once, even after the fragment
        // re-registers. An event with an error message is dropped. Otherwise error is copied as
        // is, which clears it when the event has none.
        EventBus.getDefault().removeStickyEvent(event)

        if (event.error?.message != null) {
            return
        }
        for (contract in list) {
            if (contract.id == event.id) {
                if (event.login != null) contract.login = event.login
                if (event.balance != null) contract.balance = event.balance
                contract.error = event.error

                runOnUIThread {
                    if (contractsAdapter != null) {
                        contractsAdapter?.notifyItemChanged(list.indexOf(contract))
                    }
                }
                break
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEventUpdateBalance(event: UpdateBalanceModel?) {
        // A null event is ignored. With an empty list there is nothing to match by id yet, so the
        // update waits for applyDataForBalance.
        if (event == null) return

        if (list.isEmpty()) pendingUpdateBalanceModels.add(event) else updateContractBalance(event)
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AddContractEvent) {

        // Errors show a snackbar only when a message exists. On success a visible fragment reloads
        // at once; otherwise onStart reloads later through shouldDataBeUpdated.
        if (event.isError) {
            if (event.messageError != null)
                baseActivity.showSnackbar(event.subjectError + "\n" + event.messageError!!)
        } else {
            if (isVisible) getData(true, true)
            else shouldDataBeUpdated = true
            fragmentManager?.let { Utils.checkSessionForRateApp(mainActivity, it) }
        }

        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * Not sticky, so a deletion posted while this fragment is unregistered never reaches this
     * handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeleteContractEvent) {

        val status = event.status
        // Set before the status check, so even a failed deletion lets the next canLoadNext reload
        // when fewer than 9 contracts remain.
        wasDeletedContract = true
        if (status != null && status.equals("success", true)) {
            try {
                baseActivity.showSnackbar(getStringForLayoutByKey("contract_was_deleted"))

                val id = event.id
                val listSize = list.size
                // Removes only the first contract with the id. processArray runs first, so
                // removing the last row shows the empty view; open rows are closed before the
                // removal is notified at that index.
                for (i in 0 until listSize) {
                    if (list[i].id == id) {
                        list.removeAt(i)
                        processArray(list)
                        (contractsAdapter as ContractsAdapter).closeAll()
                        contractsAdapter?.notifyItemRemoved(i)
                        break
                    }
                }

            } catch (e: Exception) {
                e.message
            }

        }
    }

    private fun showEmptyView() {
        // Starts a transition on mainContent so the visibility swap below is animated.
        TransitionManager.beginDelayedTransition(mainContent!!)
        contractProgressBar!!.visibility = View.GONE
        emptyController!!.visibility = View.VISIBLE
        listLayout!!.visibility = View.GONE
    }

    private fun hideEmptyView() {
        // The transition only runs when leaving the empty view, while balance replay runs after
        // every non-empty load.
        if (emptyController!!.visibility == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(mainContent!!)
            emptyController!!.visibility = View.GONE
            listLayout!!.visibility = View.VISIBLE
        }
        applyDataForBalance()
    }

    private fun showPasswordDialog(item: Contract) {
        PasswordDialog.newInstance()
            .setOnResultListener(object : BaseFragmentDialog.ResultListener<String> {

                override fun onResult(result: String?) {
                    if (result != null) {
                        // Only a non-null password is sent, and the returned status is ignored
                        // apart from closing the progress dialog.
                        enqueue(
                            client.sendPassword(item.id, PwdContract(result)),
                            object : RestFactory.CallbackResponse<StatusResponse>() {
                                override fun result(data: StatusResponse) {
                                    cancelProgressDialog()
                                }
                            })
                    }
                }
            })
            .show(fragmentManager)
    }

    override fun onRefreshStarted() {
        contractsAdapter!!.setLastPosition(-1)
        super.onRefreshStarted()
    }

    private fun startActivityWithAnimation(intent: Intent) {
        val context = activity
        // startActivityForResult throws on a fragment not attached to an activity, so the call is
        // skipped then.
        if (isAdded && context != null) {
            startActivityForResult(intent, CONTRACT_DETAILS)
        }
    }

    private fun deleteContract(item: Contract) {
        InfoFragmentDialog.newInstance(
            getStringForLayoutByKey("ios.delete_contract_title"),
            getStringForLayoutByKey("ios.delete_contract_text"),
            true
        ).setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
            override fun onResult(result: Any?) {
                if (result != null) {
                    // Only a non-null dialog result sends the delete request. The list is not
                    // edited here; rows are removed in the DeleteContractEvent handler.
                    enqueue(client.deleteContracts(item.id), object : RestFactory.CallbackResponse<ResponseBody>() {
                        override fun result(data: ResponseBody) {
                            cancelDialog()
                            Utils.updateWidgetsSingleContract(context!!)
                        }
                    })
                }
            }
        }).show(fragmentManager)
    }

    private fun applyDataForBalance() {
        // Replays queued updates in arrival order, each matched to a contract by id.
        synchronized(pendingUpdateBalanceModels) {
            pendingUpdateBalanceModels.forEach {
                updateContractBalance(it)
            }
        }
        pendingUpdateBalanceModels.clear()
    }

    private fun updateContractBalance(event: UpdateBalanceModel) {
        // Only the first contract with the matching id is updated, and null fields in the event
        // keep the existing values.
        synchronized(list) {
            for (contract in list) {
                if (contract.id == event.id) {
                    if (event.login != null) contract.login = event.login
                    if (event.balance != null) contract.balance = event.balance
                    if (event.terminateIn != null) contract.terminateIn = event.terminateIn
                    runOnUIThread {
                        if (contractsAdapter != null) {
                            contractsAdapter?.notifyItemChanged(list.indexOf(contract))
                        }
                    }
                    break
                }
            }
        }
    }

    private fun checkTimer() {
        if (timerUpdate == null) return
        val currentTimeMillis = System.currentTimeMillis()
        // Reloads with the dialog once more than 3600 * 1000 ms has passed since the last getData.
        // A load 61 minutes earlier triggers it; one 59 minutes earlier does not.
        if (currentTimeMillis - timerUpdate!! > 3600 * 1000) {
            getData(true, true)
        }
    }
}
