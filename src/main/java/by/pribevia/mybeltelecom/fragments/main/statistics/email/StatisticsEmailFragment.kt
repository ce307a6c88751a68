/*
 * Shows a three-row screen for ordering statistics on a chosen contract and month to be sent by
 * email. Arguments bring in the contract, month name, period and result line. onStart rebuilds the
 * rows from them and from the stored user, and tapping a row opens the contract picker, the period
 * picker or the email input. The pickers answer through onActivityResult, which updates the fields
 * so that the next setOrUpdateData shows them. The order button requests traffic details and, on
 * an ok status, hands month, period and contract back to the target fragment and pops the screen,
 * as the back key also does.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.email

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsContractsFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsPeriodFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.adapter.StatisticsCellAdapter
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.response.statistics.StatisticResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.extentions.STATISTIC_CONTRACT
import by.pribevia.mybeltelecom.utils.extentions.STATISTIC_PERIOD
import by.pribevia.mybeltelecom.utils.extentions.STATISTIC_PERIOD_AND_CONTRACT

class StatisticsEmailFragment : BaseFragment(), StatisticsCellAdapter.Listener, View.OnClickListener {

    /**
     * Rows given to the adapter, in the order initMainData adds them: contract line, month name,
     * email line.
     */
    private val cellList = ArrayList<String>()
    var isBackPressed: Boolean = false
    lateinit var user: User
    private var email: String = ""
    var monthName: String = ""
    var resultLine: String = ""
    /**
     * Sent as given as the period argument of fetchTrafficDetails and handed back by
     * saveToPrefsAndBack; the argument or a period-picker result replaces it.
     */
    var period = "-0"
    var itemContract: ApplicationTicket? = null
    /**
     * Only read when opening the contract picker; nothing in this class sets it, so here it stays
     * false.
     */
    var isTelephony = false

    companion object {
        /**
         * The keys written here are the same ones that onCreate, onActivityResult, setOrUpdateData
         * and saveToPrefsAndBack read and write, so renaming one means changing all of them.
         */
        fun newInstance(itemContract: ApplicationTicket, period: String, monthName: String, resultLine: String): StatisticsEmailFragment {
            val fragment = StatisticsEmailFragment()
            val bundle = Bundle()
            bundle.putSerializable("ARG_STAT_ITEM_CONTRACT", itemContract)
            bundle.putString("ARG_STAT_PAGE1_PERIOD", period)
            bundle.putString("ARG_STAT_MONTH_NAME", monthName)
            bundle.putString("ARG_STAT_RESULT_LINE", resultLine)

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read only when present; without them the fields keep their defaults, such
        // as period "-0" and empty strings.
        val bundle = arguments
        if (bundle != null) {
            itemContract = bundle.getSerializable("ARG_STAT_ITEM_CONTRACT") as ApplicationTicket
            monthName = bundle.getString("ARG_STAT_MONTH_NAME") as String
            resultLine = bundle.getString("ARG_STAT_RESULT_LINE") as String
            period = bundle.getString("ARG_STAT_PAGE1_PERIOD") as String
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view must hold focus to get key events. The back key on ACTION_DOWN returns the
        // results through saveToPrefsAndBack and consumes the event, so the default back handling
        // does not pop the screen a second time.
        this.view?.setFocusableInTouchMode(true)
        this.view?.requestFocus()
        this.view?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    saveToPrefsAndBack()
                    return true
                } else {
                    return false
                }
            }
        })
    }
    /**
     * The views are wired in setOrUpdateData, called from onStart, rather than here.
     */
    override fun initViews(view: View) { }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity?.toolbar?.setTitleTextColor(Color.BLACK)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_statistics_email
    }
    override fun getTitle(): String {
        return getStringForLayoutByKey("report")
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from a picker redraws the rows with the values
        // onActivityResult stored.
        baseActivity.navigationView.setCheckedItem(R.id.statistics)
        setOrUpdateData()
    }
    override fun onItemClick(position: Int, info: String) {
        when (position) {
            // The positions follow the order in which initMainData adds rows: 0 is the contract, 1
            // the month, 2 the email.
            0 -> replaceFragmentWithTarget(this, StatisticsContractsFragment.newInstance(isTelephony, itemContract))
            1 -> replaceFragmentWithTarget(this, StatisticsPeriodFragment.newInstance(monthName, period))
            2 -> replaceFragment(by.pribevia.my.R.id.container, EmailInputFragment().newInstance(), true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK answers are used. Contract results come in the ApplicationTicketIntent
        // bundle and period results in the MONTH_INTENT bundle, each read with the keys
        // newInstance uses, and the fields change only while arguments exist.
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == STATISTIC_CONTRACT) {
                val bundle = data?.getBundleExtra("ApplicationTicketIntent")
                if (arguments != null) {
                    itemContract = bundle?.getSerializable("ARG_STAT_ITEM_CONTRACT") as ApplicationTicket
                }
            }
            else if (requestCode == STATISTIC_PERIOD) {
                val bundle = data?.getBundleExtra("MONTH_INTENT")
                if (arguments != null) {
                    monthName = bundle?.getString("ARG_STAT_MONTH_NAME")!!
                    period = bundle.getString("ARG_STAT_PAGE1_PERIOD")!!
                }
            }
    }

    fun setOrUpdateData() {
        user = UserStorage.getInstance()?.userData!!
        // A full build leaves three rows, so clearing first keeps a repeated onStart from
        // appending a second set.
        if (cellList.size == 3)
            cellList.clear()
        if (itemContract != null) {
            // For example, contractName "A", name "B" and a null btkLogin give "A;B ()".
            resultLine = "${itemContract?.contractName};${itemContract?.name}" +
                " (${itemContract?.btkLogin ?: ""})"
            val bundle = Bundle()
            bundle.putString("ARG_STAT_RESULT_LINE", resultLine)
            bundle.putSerializable("ARG_STAT_ITEM_CONTRACT", itemContract)
            bundle.putString("ARG_STAT_MONTH_NAME", monthName)
            bundle.putString("ARG_STAT_PAGE1_PERIOD", period)
            // This replaces the arguments with a bundle holding the result line and the current
            // month, period and contract.
            arguments = bundle
        }
        // Rows are built before the adapter is attached, and the order button listener is set
        // again on each call.
        initMainData()
        initCellAdapter(cellList)
        view!!.findViewById<LocalizedTextView>(R.id.tvOrder).setOnClickListener(this)
    }

    private fun initMainData() {
        // The order of these adds fixes the positions that onItemClick relies on.
        cellList.add(resultLine)
        cellList.add(monthName)
        var emailMessage: String

        // Three states set both the email row and the order button. With no email the row shows a
        // prompt and the button is grey and disabled. A verified email turns the button on in the
        // accent colour. An unverified email is marked as pending and the button stays disabled.
        if (emptyEmail()) {
            emailMessage = getStringForLayoutByKey("ios.add_email") + ";" + getStringForLayoutByKey("enter_email")
            view!!.findViewById<LocalizedTextView>(R.id.tvOrder)?.apply { isEnabled = false }
            view!!.findViewById<LocalizedTextView>(R.id.tvOrder)?.apply { setTextColor(ContextCompat.getColor(baseActivity, R.color.greyInfo)) }
        } else {
            if (user.isEmailVerified()) {
                emailMessage = getStringForLayoutByKey("ios.add_email") + ";${email}"
                view!!.findViewById<LocalizedTextView>(R.id.tvOrder)?.apply { isEnabled = true }
                view!!.findViewById<LocalizedTextView>(R.id.tvOrder)?.apply { setTextColor(ContextCompat.getColor(baseActivity, R.color.colorAccent)) }
                view!!.findViewById<LocalizedTextView>(R.id.tvOrder)?.apply { setOnClickListener(this@StatisticsEmailFragment) }
            } else {
                emailMessage = getStringForLayoutByKey("ios.add_email") + " (${getStringForLayoutByKey("s_pending_email")});${email}"
                view!!.findViewById<LocalizedTextView>(R.id.tvOrder)?.apply { isEnabled = false }
                view!!.findViewById<LocalizedTextView>(R.id.tvOrder)?.apply { setTextColor(ContextCompat.getColor(baseActivity, R.color.greyInfo)) }
            }

        }
        cellList.add(emailMessage)
    }

    private fun emptyEmail() : Boolean{
        // Has a side effect: a non-blank user.email is copied into the email field, which
        // initMainData then shows. A null or blank user email leaves the field as it was.
        if (user.email != null) {
            if (!TextUtils.isEmpty(user.email)) {
                email = user.email ?: ""
            }
        }
        return  email.isEmpty()
    }

    private fun initCellAdapter(data: List<String>) {
        val layoutManager = LinearLayoutManager(activity)
        // The same cellList instance is passed in, so it is the list that setOrUpdateData clears
        // and refills.
        val adapter = StatisticsCellAdapter(data, this, true)
        view!!.findViewById<RecyclerView>(R.id.rvCellEmail)?.setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.rvCellEmail)?.layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.rvCellEmail)?.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            by.pribevia.my.R.id.tvOrder -> {
                // This repeats the check against the current user even though initMainData already
                // disabled the button in the no-email and pending states.
                if (!emptyEmail() || user.isEmailVerified())
                    fetchDetails()
            }
        }
    }

    private fun fetchDetails() {
        // Both ids come from itemContract and are null when no contract is set.
        val contractId = itemContract?.contractId
        val customerId = itemContract?.applicationId
        enqueue(client.fetchTrafficDetails(contractId, customerId, 2, period, true), object: RestFactory.CallbackResponse<StatisticResponse>() {
            override fun showProgressDialogCallback() {
            }
            override fun result(data: StatisticResponse) {
                // The progress dialog is cancelled on any result, but only an ok status shows the
                // confirmation and leaves the screen; any other status stays with no message.
                cancelProgressDialog()
                if (data.status == "ok") {
                    showSnackbar(getStringForLayoutByKey("email_send"))
                    saveToPrefsAndBack()
                }
            }
        })
    }

    /**
     * Packs month, period and contract under the same keys newInstance uses and delivers them
     * straight to the target fragment as request STATISTIC_PERIOD_AND_CONTRACT, then pops this screen.
     */
    fun saveToPrefsAndBack() {
        try {
            val bundle = Bundle()
            bundle.putString("ARG_STAT_MONTH_NAME", monthName)
            bundle.putString("ARG_STAT_PAGE1_PERIOD", period)
            bundle.putSerializable("ARG_STAT_ITEM_CONTRACT", itemContract)
            arguments = bundle
            // The StatisticsFragment class in the intent starts nothing here; the intent only
            // carries the bundle under the STAT_OBJ_INTENT key.
            val intent = Intent(baseActivity, StatisticsFragment::class.java)
            intent.putExtra("STAT_OBJ_INTENT", arguments)
            targetFragment?.onActivityResult(STATISTIC_PERIOD_AND_CONTRACT, Activity.RESULT_OK, intent)
            // With no target fragment the result is skipped, but the screen is still popped.
            fragmentManager?.popBackStack()
        } catch (e: Exception) {
            e.message
        }
    }
}
