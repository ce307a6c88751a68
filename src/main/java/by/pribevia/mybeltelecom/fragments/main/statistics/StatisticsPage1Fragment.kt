/*
 * Shows the first statistics page for one contract. The page has a two-row selector (contract and
 * month) above a block of traffic totals, which is either six telephony rows or four data-traffic
 * rows, and an optional prepaid balance list below. newInstance packs the inputs into the fragment
 * arguments, and onCreate reads them back into fields. onViewCreated builds the selector rows from
 * the contract and month, fills the traffic list from data, and binds each list to its
 * RecyclerView. Tapping a selector row opens a chooser that reports back through onActivityResult,
 * which forwards the chosen contract or period to the parent StatisticsFragment.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.adapter.StatisticsCellAdapter
import by.pribevia.mybeltelecom.fragments.main.statistics.adapter.StatisticsDetailingTrafficBalanceAdapter
import by.pribevia.mybeltelecom.fragments.main.statistics.adapter.StatisticsPhoneAdapter
import by.pribevia.mybeltelecom.fragments.main.statistics.adapter.StatisticsTrafficAdapter
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket
import by.pribevia.mybeltelecom.rest.models.response.statistics.Prepaid
import by.pribevia.mybeltelecom.rest.models.response.statistics.StatisticResponseByKey
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.STATISTIC_CONTRACT
import by.pribevia.mybeltelecom.utils.extentions.STATISTIC_PERIOD

import java.util.Calendar

class StatisticsPage1Fragment : BaseFragment(), StatisticsCellAdapter.Listener {
    /**
     * Statistics payload read from the arguments. It stays null when the argument is absent or its
     * cast fails, and onViewCreated then skips all traffic and balance sections.
     */
    private var data: StatisticResponseByKey? = null
    var itemContract: ApplicationTicket? = null
    var isTelephony: Boolean = false
    /**
     * Selector rows: index 0 holds the contract line and index 1 the month. The lists are fields,
     * so they outlive the view and are overwritten or cleared on each view creation rather than
     * rebuilt.
     */
    val cellList = ArrayList<String?>()
    val trafficList = ArrayList<String?>()
    val trafficPhoneList = ArrayList<String?>()
    var trafficBalance = ArrayList<Prepaid>()
    var months = ArrayList<String>()
    var contractId: String = ""
    var nameTariff: String = ""
    var monthName: String = ""
    var resultLine: String = ""
    var appId: String = ""
    var period: String = "-0"
    /**
     * Nothing in this class assigns isError or isLoading. onViewCreated reads them to choose what
     * is visible, and isError is also passed to the cell adapter.
     */
    var isError: Boolean = false
    var isLoading: Boolean = false
    /**
     * Set only by newInstance and not stored in the arguments, so it is initialized only on
     * instances built through newInstance. onActivityResult reads it to push the user's choices
     * upward.
     */
    lateinit var statisticsFragment: StatisticsFragment

    companion object {
        fun newInstance(
            data: StatisticResponseByKey?,
            isTelephony: Boolean,
            itemContract: ApplicationTicket?,
            statisticsFragment: StatisticsFragment,
            monthName: String,
            resultLine: String,
            period: String
        ): StatisticsPage1Fragment {
            val fragment = StatisticsPage1Fragment()
            fragment.statisticsFragment = statisticsFragment
            val args = Bundle()
            args.putSerializable("ARG_STAT_PAGE1_DATA", data)
            args.putSerializable("ARG_STAT_ITEM_CONTRACT", itemContract)
            args.putBoolean("ARG_STAT_IS_TELEPHONY", isTelephony)
            // The month key is written only when the name is non-empty. onCreate then reads null,
            // stores "", and initCellPeriod falls back to the current calendar month.
            if (monthName.isNotEmpty()) {
                args.putString("ARG_STAT_MONTH_NAME", monthName)
            }
            args.putString("ARG_STAT_RESULT_LINE", resultLine)
            args.putString("ARG_STAT_PAGE1_PERIOD", period)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_statistics_page1

    override fun initViews(view: View) {

    }

    override fun getTitle(): String = getStringForLayoutByKey("statistic")

    /**
     * Position 0 is the contract row and position 1 the month row; any other position does
     * nothing. The chooser is opened with this fragment as target, so its result returns to
     * onActivityResult here.
     */
    override fun onItemClick(position: Int, info: String) {
        try {
            if (position == 0) {
                replaceFragmentWithTarget(
                    this,
                    StatisticsContractsFragment.newInstance(
                        isTelephony,
                        itemContract
                    )
                )
            } else if (position == 1) {
                replaceFragmentWithTarget(
                    this,
                    StatisticsPeriodFragment.newInstance(
                        monthName, period
                    )
                )
            }
        } catch (e: Exception) {
            // Exceptions are swallowed. Reading e.message has no effect.
            e.message
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Each argument is read in its own try block. A failed cast leaves only that field at its
        // default, and the remaining arguments still load; for example, a null contract cast to
        // non-null ApplicationTicket throws, and itemContract stays null.
        if (arguments != null) {
            try {
                data = arguments!!.getSerializable("ARG_STAT_PAGE1_DATA") as StatisticResponseByKey
            } catch (e: Exception) {
                e.message
            }
            try {
                itemContract =
                    arguments!!.getSerializable("ARG_STAT_ITEM_CONTRACT") as ApplicationTicket
            } catch (e: Exception) {
                e.message
            }
            try {
                isTelephony = arguments!!.getBoolean("ARG_STAT_IS_TELEPHONY")
            } catch (e: Exception) {
                e.message
            }
            try {
                monthName = arguments!!.getString("ARG_STAT_MONTH_NAME") ?: ""
            } catch (e: Exception) {
                e.message
            }
            try {
                resultLine = arguments!!.getString("ARG_STAT_RESULT_LINE") ?: ""
            } catch (e: Exception) {
                e.message
            }
            try {
                period = arguments!!.getString("ARG_STAT_PAGE1_PERIOD") ?: ""
            } catch (e: Exception) {
                e.message
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(getLayoutRes(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Marks the statistics entry as checked in the activity's navigation drawer while this
        // page is shown.
        baseActivity.navigationView.setCheckedItem(R.id.statistics)
        try {
            // Order matters here. setMainData puts the contract at index 0 first, and
            // initCellPeriod relies on the list then having size 1 before it adds the month at
            // index 1.
            setMainData(itemContract)
            initCellPeriod()
            initCellAdapter(cellList)
            // isError shows the no-data text and hides the main content. isLoading is checked
            // afterwards and hides that text again, so during loading both the text and the
            // content can be hidden.
            if (isError){
                requireView().findViewById<LocalizedTextView>(R.id.tvNoData1).visibility = (View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.layoutMainContent).visibility = (View.GONE)
            }else{
                requireView().findViewById<LocalizedTextView>(R.id.tvNoData1).visibility = (View.GONE)
            }
            if(isLoading){
                requireView().findViewById<LocalizedTextView>(R.id.tvNoData1).visibility = (View.GONE)
            }
            if (data != null) {
                // A full list means it was filled by an earlier view creation
                if (this.isTelephony) {
                    if (trafficPhoneList.size == 6) {
                        trafficPhoneList.clear()
                    }
                    initTrafficPhoneList(data)
                    initTrafficPhoneAdapter(trafficPhoneList)
                } else {
                    if (trafficList.size == 4) {
                        trafficList.clear()
                    }
                    initTrafficList(data)
                    initTrafficAdapter(trafficList)
                }
                try {
                    // A non-empty prepaid list gets its own adapter. Otherwise the divider and the
                    // balance header are hidden, so no empty section is shown.
                    if (data?.prepaid != null && data?.prepaid!!.isNotEmpty()) {
                        trafficBalance = data?.prepaid!!
                        initTrafficBalanceAdapter(trafficBalance)
                    } else {
                        requireView().findViewById<View>(R.id.lineStat0)?.visibility = (View.GONE)
                        requireView().findViewById<LocalizedTextView>(R.id.txtTrafficBalance)?.visibility =
                            (View.GONE)
                    }
                } catch (e: Exception) {
                    e.message
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled chooser, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                STATISTIC_CONTRACT -> {
                    // The chosen contract arrives inside a bundle extra. It is kept here and
                    // copied to the parent; the cast to a non-null ApplicationTicket throws if the
                    // extra or the entry is absent.
                    val extra = data?.getBundleExtra("ApplicationTicketIntent")
                    val itemContract = extra?.getSerializable("ARG_STAT_ITEM_CONTRACT")
                            as ApplicationTicket
                    this.itemContract = itemContract
                    statisticsFragment.itemContract = this.itemContract
                }
                STATISTIC_PERIOD -> {
                    val extra = data?.getBundleExtra("MONTH_INTENT")
                    val month =
                        extra?.getString("ARG_STAT_MONTH_NAME") as String
                    val period =
                        extra!!.getString("ARG_STAT_PAGE1_PERIOD") as String
                    // Period and month are not stored on this page. Only the parent receives them
                    // through setPeriodAndMonth.
                    statisticsFragment.setPeriodAndMonth(period, month)
                }
            }
        }
    }

    private fun setMainData(itemContract: ApplicationTicket?) {
        // toString on a null value yields the text "null". For example, with no contract,
        // contractId becomes "null" rather than an empty string.
        contractId = itemContract?.contractId.toString()
        nameTariff = itemContract?.name.toString()
        appId = itemContract?.applicationId.toString()
        // Builds "contractName;tariff (login)", with the semicolon separating two parts of one
        // row. A missing login becomes empty parentheses: contract "A", tariff "B" and a null
        // login give "A;B ()".
        resultLine =
            itemContract?.contractName + ";" + nameTariff + " (" + (itemContract?.btkLogin ?: "") + ")"
        // Index 0 is reused on later view creations, so the contract row never duplicates.
        if (cellList.isEmpty()) {
            cellList.add(resultLine)
        } else {
            cellList[0] = resultLine
        }
    }

    private fun initCellPeriod() {
        // With no chosen month, the current month is used. Calendar.MONTH runs from 0 for January
        // to 11 for December and indexes months directly; March gives 2, so the row becomes
        // months[2].
        if (monthName.isEmpty()) {
            val date = Calendar.getInstance()
            if (months.isEmpty()) {
                months = Utils.listMonth
            }
            val idMonth = date.get(Calendar.MONTH)
            // Size 1 means only the contract row exists, so the month is appended; otherwise the
            // existing month row at index 1 is overwritten.
            if (cellList.size == 1) {
                cellList.add(months[idMonth])
            } else {
                cellList[1] = months[idMonth]
            }
            // Stores the resolved name so that a later tap on the month row passes it to the
            // period chooser.
            monthName = cellList[1].toString()
        } else {
            if (cellList.size == 1) {
                cellList.add(monthName)
            } else {
                cellList[1] = monthName
            }
        }
    }

    private fun initCellAdapter(cellList: ArrayList<String?>?) {
        val layoutManager = LinearLayoutManager(activity)
        // filterNotNull hands the adapter a new list, so later edits to cellList do not reach an
        // adapter that is already bound.
        val adapter = StatisticsCellAdapter(cellList!!.filterNotNull(), this, false, isError)
        requireView().findViewById<RecyclerView>(R.id.rvCell)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvCell)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvCell)?.adapter = adapter

    }

    private fun initTrafficList(item: StatisticResponseByKey?) {
        // Each traffic row is "value unit;label". For example, a sum_trf of 12.5 gives "12.5 "
        // plus the "mb" text, then ";" and the sum_trf label. A null call_accum prints "null" as
        // the value.
        val str1 = "${item?.call_accum?.sum_trf} ${getStringForLayoutByKey("mb")}" + ";" + getStringForLayoutByKey(
            "sum_trf"
        )
        val str2 = "${item?.call_accum?.in_trf} ${getStringForLayoutByKey("mb")}" + ";" + getStringForLayoutByKey(
            "in_trf"
        )
        val str3 =
            "${item?.call_accum?.out_trf} ${getStringForLayoutByKey("mb")}" + ";" + getStringForLayoutByKey(
                "out_trf"
            )
        // The duration row uses dur_trf_txt as given and adds no unit.
        val str4 = item?.call_accum?.dur_trf_txt + ";" + getStringForLayoutByKey("sum_dur")
        trafficList.add(str1)
        trafficList.add(str2)
        trafficList.add(str3)
        trafficList.add(str4)
    }

    private fun initTrafficPhoneList(item: StatisticResponseByKey?) {
        // The air value carries no unit, only a trailing space before the separator.
        val str1 =
        "${item?.call_accum?.air} " + ";" + getStringForLayoutByKey(
            "s_sum"
        )
        val str2 = "${item?.call_accum?.int_city} ${getStringForLayoutByKey("minutes")}" + ";" + getStringForLayoutByKey(
            "int_city_small"
        )
        // The remaining telephony rows follow the same "value minutes;label" pattern; null values
        // print as "null".
        val str3 = item?.call_accum?.int_nat.toString() + " ${getStringForLayoutByKey("minutes")}" + ";" + getStringForLayoutByKey("int_nat_small")
        val str4 = item?.call_accum?.int_reg.toString() + " ${getStringForLayoutByKey("minutes")}" + ";" + getStringForLayoutByKey("int_reg_small")
        val str5 = item?.call_accum?.local.toString() + " ${getStringForLayoutByKey("minutes")}" + ";" + getStringForLayoutByKey("local_small")
        val str6 = item?.call_accum?.mobile.toString() + " ${getStringForLayoutByKey("minutes")}" + ";" + getStringForLayoutByKey("mobile_small")
        trafficPhoneList.add(str1)
        trafficPhoneList.add(str2)
        trafficPhoneList.add(str3)
        trafficPhoneList.add(str4)
        trafficPhoneList.add(str5)
        trafficPhoneList.add(str6)

    }

    /**
     * Nested scrolling is turned off so that the list scrolls with the enclosing layout instead of
     * separately.
     */
    private fun initTrafficAdapter(trafficList: ArrayList<String?>?) {
        val layoutManager = LinearLayoutManager(activity)
        val adapter = StatisticsTrafficAdapter(trafficList!!.filterNotNull())
        requireView().findViewById<RecyclerView>(R.id.rvTraffic)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvTraffic)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvTraffic)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvTraffic)?.visibility = (View.VISIBLE)
        requireView().findViewById<RecyclerView>(R.id.rvTraffic)?.isNestedScrollingEnabled = false
    }

    private fun initTrafficPhoneAdapter(trafficPhoneList: ArrayList<String?>?) {
        val layoutManager = LinearLayoutManager(activity)
        val adapter = StatisticsPhoneAdapter(trafficPhoneList!!.filterNotNull())
        requireView().findViewById<RecyclerView>(R.id.rvTrafficPhone)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvTrafficPhone)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvTrafficPhone)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvTrafficPhone)?.visibility = (View.VISIBLE)
        requireView().findViewById<RecyclerView>(R.id.rvTrafficPhone)?.isNestedScrollingEnabled =
            false
    }

    /**
     * The !! assumes a non-null list; onViewCreated calls this only with a non-empty prepaid list.
     */
    private fun initTrafficBalanceAdapter(trafficBalance: ArrayList<Prepaid>?) {
        val adapter =
            StatisticsDetailingTrafficBalanceAdapter(trafficBalance!!, this.isTelephony)
        requireView().findViewById<RecyclerView>(R.id.rvTrafficBalance)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvTrafficBalance)?.layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvTrafficBalance)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvTrafficBalance)?.visibility =
            (View.VISIBLE)
        requireView().findViewById<RecyclerView>(R.id.rvTrafficBalance)?.isNestedScrollingEnabled =
            false
        // Re-shows the divider and the header in case an earlier pass through onViewCreated hid
        // them for an empty balance.
        requireView().findViewById<View>(R.id.lineStat0)?.visibility = (View.VISIBLE)
        requireView().findViewById<LocalizedTextView>(R.id.txtTrafficBalance)?.visibility =
            (View.VISIBLE)
    }
}
