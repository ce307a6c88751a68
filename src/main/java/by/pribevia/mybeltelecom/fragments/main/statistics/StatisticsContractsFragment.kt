/*
 * Loads the user's application tickets from the server and keeps only those with an applicationId.
 * It lists them with ContractChooserAdapter, with one contract preselected. The preselected
 * contract is the one given to newInstance, or else the first loaded item. When an item is tapped,
 * it stores the item, wraps it in a Bundle inside an Intent, and passes that to the target
 * fragment's onActivityResult. It then pops the back stack. The Intent's component class is chosen
 * from the name of the back stack entry just below the top.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.ContractChooserAdapter
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.email.StatisticsEmailFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket
import by.pribevia.mybeltelecom.utils.extentions.STATISTIC_CONTRACT

/**
 * Lists the user's contracts and hands the tapped one back to the target fragment through
 * onActivityResult with request code STATISTIC_CONTRACT.
 */
class StatisticsContractsFragment : BaseFragment(), ContractChooserAdapter.Listener {

    /**
     * Holds the selected contract. It starts as the value given to newInstance, defaults to the
     * first loaded item when null, and is replaced on each tap.
     */
    private var applicationTicket: ApplicationTicket? = null
    private var isMetalPhone: Boolean = false
    /**
     * Set only by the three-argument newInstance and cleared in onDestroyView.
     */
    private var statisticsEmailFragment: StatisticsEmailFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getApplicationsPayments()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.toolbar.setTitleTextColor(Color.BLACK)
    }

    public override fun getTitle() = getStringForLayoutByKey("all_contracts")

    override fun getLayoutRes(): Int {
        return R.layout.fragment_statistics_contracts
    }

    override fun onStart() {
        super.onStart()
        baseActivity.navigationView.setCheckedItem(R.id.statistics)
    }

    override fun initViews(view: View) {

    }

    /**
     * Enqueues client.ticketApplications; the result callback dismisses the progress dialog and
     * then fills the RecyclerView.
     */
    private fun getApplicationsPayments() {
        enqueue(client.ticketApplications, object :
            RestFactory.CallbackResponse<ArrayList<ApplicationTicket>>() {
            override fun result(data: ArrayList<ApplicationTicket>) {
                try {
                    cancelDialog()

                    // Example: tickets with applicationId 5, null and 7 leave a list of the two
                    // with ids 5 and 7.
                    data.filter { it.applicationId != null }.let {

                        val layoutLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.run {
                            layoutManager = layoutLayoutManager
                        }

                        // If the filtered list is empty, it[0] throws, and the catch below leaves
                        // the list without an adapter.
                        if (applicationTicket == null) {
                            applicationTicket = it[0]
                        }

                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.run {
                            adapter = ContractChooserAdapter(it, this@StatisticsContractsFragment, applicationTicket!!)
                        }

                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.run {
                            setHasFixedSize(true)
                        }
                    }
                } catch (e: Exception) {
                    // Every exception in the callback is swallowed, including one from requireView
                    // if the view is already gone.
                    e.message
                }
            }
        })
    }

    override fun onItemClick(position: Int, item: ApplicationTicket) {
        applicationTicket = item
        val args = Bundle()
        // The tapped ticket is stored under ARG_STAT_ITEM_CONTRACT and becomes this fragment's
        // arguments. The same Bundle is sent as the Intent extra.
        args.putSerializable("ARG_STAT_ITEM_CONTRACT", applicationTicket)
        arguments = args
        val count = baseActivity?.supportFragmentManager?.backStackEntryCount
        if (count != null) {
            var backStackString: String? = null
            // Index count - 2 is the entry below the top. For example, with 3 entries this reads
            // index 1. At least two entries must exist for this lookup.
            baseActivity?.supportFragmentManager?.getBackStackEntryAt(count - 2).run {
                backStackString = this?.name
            }
            val intent: Intent
            // The class only sets the Intent's component. The ticket itself travels in the extra
            // named ApplicationTicketIntent.
            intent = if (backStackString == "StatisticsEmailFragment") {
                Intent(baseActivity, StatisticsEmailFragment::class.java)
            } else {
                Intent(baseActivity, StatisticsPage1Fragment::class.java)
            }
            intent.putExtra("ApplicationTicketIntent", arguments)
            // The receiver must check for request code STATISTIC_CONTRACT to pick up the result.
            targetFragment?.onActivityResult(STATISTIC_CONTRACT, Activity.RESULT_OK, intent)
            // After the result is delivered, popping returns to the screen that opened this list.
            fragmentManager?.popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()
        statisticsEmailFragment = null
    }

    companion object {
        /**
         * itemContract may be null, in which case the first loaded ticket becomes the selection.
         */
        fun newInstance(
            isMetalPhone: Boolean,
            itemContract: ApplicationTicket?
        ): StatisticsContractsFragment {
            val statisticsContractsFragment = StatisticsContractsFragment()
            statisticsContractsFragment.isMetalPhone = isMetalPhone
            statisticsContractsFragment.applicationTicket = itemContract
            return statisticsContractsFragment
        }

        fun newInstance(
            isMetalPhone: Boolean,
            itemContract: ApplicationTicket?,
            statisticsEmailFragment: StatisticsEmailFragment
        ): StatisticsContractsFragment {
            val statisticsContractsFragment = StatisticsContractsFragment()
            statisticsContractsFragment.statisticsEmailFragment = statisticsEmailFragment
            statisticsContractsFragment.isMetalPhone = isMetalPhone
            statisticsContractsFragment.applicationTicket = itemContract
            return statisticsContractsFragment
        }
    }
}
