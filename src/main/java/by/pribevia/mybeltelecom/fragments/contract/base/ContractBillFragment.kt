/*
 * Lists the current contract's bills in a RecyclerView. At construction the adapter gets one
 * placeholder per bill phone, holding empty details, the date and the amount, and after the view
 * is created one bill details request goes out per bill date. While resumed the fragment receives
 * BillPhoneDetailsEvent from EventBus and either replaces the adapter entry with the same issue
 * date or appends a new one.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity.ContractContainer.Companion.getInstance
import by.pribevia.mybeltelecom.adapters.BillContractAdapter
import by.pribevia.mybeltelecom.data.eventbus.BillPhoneDetailsEvent
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.requests.BillDetailsRequest
import by.pribevia.mybeltelecom.ui.MarginItemDecoration

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ContractBillFragment : BaseContractsFragment() {


    /**
     * Built in init before any view exists, from the contract already held in the shared
     * container.
     */
    val adapter: BillContractAdapter
    var isNeedHideMenu: Boolean = false

    companion object {
        fun newInstance(): ContractBillFragment {
            return ContractBillFragment()
        }
    }

    init {
        // The pay callback passes the contract to getInstance again before asking the host
        // activity to open payment for the given balance.
        adapter = BillContractAdapter(contract?.isPhoneMetal ?: false) { balance ->
            getInstance(contract)
            (activity as? ContractDetailsActivity)?.openPaymentFragmentForPayOnly(balance)
        }
        // Because of contract!!, the container must already hold a contract when this fragment is
        // constructed; the placeholders keep one row per bill date until details arrive.
        adapter.data =
            ArrayList(contract!!.billPhones.map { BillPhoneDetailsEvent(ArrayList(), it.date, it.amountFloat) })
        // Always true after construction, so onCreateOptionsMenu clears the menu.
        isNeedHideMenu = true
    }

    override fun getLayoutRes() = R.layout.fragment_contract_bill

    override fun getTitle(): String {
        return localData.getStringForLayoutByKey("ios.show_contract_details")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
            .layoutManager = LinearLayoutManager(context)
        requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
            .adapter = adapter
        requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(MarginItemDecoration(resources.getDimension(R.dimen._16dp).toInt()))
        requestBills()
        setHasOptionsMenu(true)
    }

    override fun initViews(view: View) {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (isNeedHideMenu)
            menu.clear()
    }

    private fun requestBills() {
        contract?.billPhones?.let {billPhones ->
            for (billPhone in billPhones) {
                // One request per bill date.
                enqueue(client.fetchBillDetails(contract!!.id,
                    BillDetailsRequest(billPhone.date)), object :
                    RestFactory.CallbackResponse<ResponseBody>() {
                    override fun result(data: ResponseBody) {
                    }

                    override fun cancelDialog() {
                    }
                })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BillPhoneDetailsEvent) {
        // The amount is taken from the contract's bill phone with the same date, or 0 when none
        // matches, replacing whatever the event carried.
        val billPhone = contract!!.billPhones.find { it.date == event.issue_date }
        event.amount = billPhone?.amountFloat ?: 0f
        // A placeholder or earlier event with the same issue date is replaced at its index; only a
        // date not yet listed is appended, so a seeded date keeps its row position.
        val currentData = adapter.data.find { it.issue_date == event.issue_date }
        currentData?.let {
            adapter.data[adapter.data.indexOf(it)] = event
        } ?: adapter.data.add(event)
        // The whole list is refreshed because the changed position is not passed to the adapter.
        adapter.notifyDataSetChanged()
    }
}
