/*
 * Shows traffic statistics for one of the user's contracts in a two-tab pager, with a report tab
 * and a details tab. It first loads the contract list (unless a contract is already set) and picks
 * the first entry whose name is not the telephony name. It then requests traffic details for that
 * contract and period. The finished data does not come from that call but from a later
 * StatisticsEvent on the EventBus, whose key is used to fetch the statistics that rebuild the
 * pager. A 30-second handler hides the spinner if that event never arrives, and the email menu
 * item is enabled only after usable data has arrived.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.viewpager.widget.ViewPager
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.eventbus.StatisticsEvent
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.email.StatisticsEmailFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket
import by.pribevia.mybeltelecom.rest.models.response.statistics.StatisticResponse
import by.pribevia.mybeltelecom.rest.models.response.statistics.StatisticResponseByKey
import by.pribevia.mybeltelecom.ui.BackPressedListener
import by.pribevia.mybeltelecom.ui.CustomFragmentStatePagerAdapter
import by.pribevia.mybeltelecom.utils.extentions.STATISTIC_PERIOD_AND_CONTRACT
import kotlinx.android.synthetic.main.fragment_statistics_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StatisticsFragment: BaseAnimatedFragment(), BackPressedListener {

    /**
     * Set from the chosen contract in fetchDetails and reused by onMessageEvent when it fetches
     * statistics by key.
     */
    var contractId = ""
    var nameTariff = ""
    var monthName = ""
    var appId = ""
    var resultLine: String = ""
    /**
     * The last contract list from the server, stored as received, including any telephony entries.
     */
    var list: ArrayList<ApplicationTicket>? = null
    var period = "-0"
    var isTelephony = false
    var adapter: CustomFragmentStatePagerAdapter? = null
    /**
     * Created lazily by showProgress and shared with removeErrorHandler, so only the single
     * pending spinner timeout is ever cancelled.
     */
    private var errorHandler: Handler? = null
    /**
     * Drives onPrepareOptionsMenu and gates the email action; setupViewPager sets it to the
     * inverse of its isError flag.
     */
    var myItemShouldBeEnabled = false
    /**
     * True between fetchDetails and a successful by-key fetch, so StatisticsEvents arriving at
     * other times are ignored.
     */
    var isWaitPush: Boolean = false

    /**
     * One shared listener instance, so setupViewPager can remove it before adding it and never
     * registers it twice.
     */
    private val actionListener = ActionListener()

    private lateinit var page1 : StatisticsPage1Fragment

    private lateinit var page2 : StatisticsPage2Fragment
    /**
     * Starts true and turns false only after a by-key result arrives; while true the email action
     * does nothing.
     */
    var isEmptyListContract = true
    /**
     * Kept from onCreateOptionsMenu so setupViewPager can re-run onPrepareOptionsMenu when the
     * enabled state changes.
     */
    var menu: Menu? = null
    /**
     * When already set before the view is created, onViewCreated skips the contract list and goes
     * straight to fetchDetails; onDestroy clears it.
     */
    var itemContract: ApplicationTicket? = null

    /**
     * Takes effect on the next onViewCreated, which copies these fields into the arguments bundle.
     */
    fun setPeriodAndMonth(period: String, month: String) {
        this.period = period
        monthName = month
    }

    /**
     * Instance method that returns a new, unconfigured fragment; the receiver's fields are not
     * copied.
     */
    fun newInstance() = StatisticsFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for the email item.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        baseActivity.navigationView.setCheckedItem(R.id.statistics)

        // These arguments are rebuilt from the fields, so values set by setPeriodAndMonth or
        // onActivityResult are the ones setupViewPager and fetchDetails read back.
        // ARG_STAT_IS_TELEPHONY and ARG_STAT_RESULT_LINE are not in this bundle. fetchDetails
        // therefore reads false and "" for them.
        val bundle = Bundle().apply {
            putString("ARG_STAT_PAGE1_PERIOD", period)
            putString("ARG_STAT_MONTH_NAME", monthName)
        }
        arguments = bundle

        // Guarded because onStart registers too, and EventBus rejects registering the same
        // subscriber twice.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        if(itemContract == null) {
            showProgress()
            getApplicationsForTicket()
        } else {
            fetchDetails(itemContract)
        }
    }

    /**
     * Shows the spinner and restarts a 30000 ms (30 s) timeout that hides it, cancelling any
     * earlier timeout first so only the latest one fires.
     */
    private fun showProgress() {
        progressStat?.visibility = View.VISIBLE
        if (errorHandler == null) errorHandler = Handler()
        removeErrorHandler()
        errorHandler?.postDelayed({
            progressStat?.visibility = View.GONE
        }, 30000)
    }

    /**
     * Rebuilds the whole pager each time it is called. The defaults (no data, error, loading) give
     * the placeholder state used while waiting for the push.
     */
    private fun setupViewPager(data: StatisticResponseByKey? = null, isError: Boolean = false, isLoading: Boolean = true) {
        myItemShouldBeEnabled = !isError
        menu?.let { onPrepareOptionsMenu(it) }

        // A new adapter on the activity's fragment manager is built on every call rather than
        // updating the old one.
        adapter = CustomFragmentStatePagerAdapter(activity?.supportFragmentManager)
        // If a key is missing, the !! throws before the assignment and the field keeps its current
        // value; the exception is discarded.
        try {
            period = arguments?.getString("ARG_STAT_PAGE1_PERIOD")!!
            monthName = arguments?.getString("ARG_STAT_MONTH_NAME")!!
        } catch (e: Exception) {
            e.message
        }
        page1 = StatisticsPage1Fragment.newInstance(data, isTelephony, itemContract, this, monthName, resultLine, period)
        page1.isError = isError
        page1.isLoading = isLoading
        page2 = StatisticsPage2Fragment().newInstance(data?.inetstat, isTelephony)

        adapter?.apply {
            addFragment(page1, getStringForLayoutByKey("report"))
            addFragment(page2, getStringForLayoutByKey("details"))
        }

        // The synthetic view can be null once the view is gone, so the pages are built but not
        // attached in that case.
        if(viewPager != null) {
            viewPager.adapter = adapter
            viewPager.isSaveFromParentEnabled = false
            statisticsTabs.setupWithViewPager(viewPager)
            viewPager.removeOnPageChangeListener(actionListener)
            viewPager.addOnPageChangeListener(actionListener)
            viewPager.currentItem = 0
            statisticsAppBarLayout.visibility = View.VISIBLE
            viewPager.visibility = View.VISIBLE
        }
    }

    override fun initViews(view: View) {
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_statistics_main
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.ic_left_menu_black)
        baseActivity.toolbar.setTitleTextColor(Color.BLACK)
    }

    override fun getTitle(): String {
        return getStringForLayoutByKey("statistic")
    }

    override fun onStart() {
        super.onStart()
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Paired with the registration in onStart, so events are delivered only while the fragment
        // is started.
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        inflater.inflate(R.menu.email_menu, menu)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            if (item.itemId == by.pribevia.my.R.id.email) {
                // page1 is lateinit and page1.itemContract is forced with !!, so a press before
                // the pager exists throws into the catch below and nothing opens.
                if (!isEmptyListContract && myItemShouldBeEnabled)
                    replaceFragmentWithTarget(this, StatisticsEmailFragment.newInstance(page1.itemContract!!, page1.period, page1.monthName, page1.resultLine))
            }
        } catch (e: Exception){
            e.message
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(by.pribevia.my.R.id.email)
        if (myItemShouldBeEnabled) {
            item?.isEnabled = true
            // Full alpha when enabled; 130 of 255 dims the icon when disabled.
            item?.icon?.alpha = 255
        } else {
            item?.isEnabled = false
            item?.icon?.alpha = 130
        }

    }

    /**
     * Loads the user's contracts and picks the one to show statistics for.
     */
    private fun getApplicationsForTicket() {
        enqueue(client.getTicketApplications(), object: RestFactory.CallbackResponse<ArrayList<ApplicationTicket>>() {
            override fun showProgressDialogCallback() {
            }

            override fun result(list: ArrayList<ApplicationTicket>) {
                cancelDialog()
                this@StatisticsFragment.list = list
                if(list.isNotEmpty()) {
                    // A list holding only the telephony entry counts as having no statistics.
                    if(list.size == 1) {
                        var item = list[0]
                        if(item.name == "Телефония") {
                            onEmptyStatisticList()
                            return
                        }
                    } // check if contract list from server contain conainn JSON object like  {"name":"Телефония"}

                    // Takes the first non-telephony contract. For example, with [telephony,
                    // internet], the first pass calls setupViewPager(null, true) and the second
                    // calls fetchDetails for the internet entry. If every entry is telephony, the
                    // pager is left in its error state.
                    for(item in list) {
                        if(!item.name.equals("Телефония")) {
                            fetchDetails(item)
                            return
                        }
                        setupViewPager(null, true)
                    }
                } else {
                    onEmptyStatisticList()
                }
            }
        })
    }

    /**
     * Hides the spinner, pager and tabs, shows the no-data text and keeps the email action off;
     * any exception from the views is discarded.
     */
    private fun onEmptyStatisticList() {
        try {
            isEmptyListContract = true
            myItemShouldBeEnabled = false
            progressStat?.visibility = View.GONE
            viewPager?.visibility = View.GONE
            statisticsAppBarLayout?.visibility = View.GONE
            txtMainNoData?.text = getStringForLayoutByKey("no_data")
            txtMainNoData?.visibility = View.VISIBLE
        } catch (e: Exception){
            e.message
        }
    }

    /**
     * Starts a statistics request for a contract, with the result expected later through
     * onMessageEvent.
     */
    fun fetchDetails(item: ApplicationTicket?) {
        isWaitPush = true
        showProgress()
        arguments?.let {
            it.apply {
                isTelephony = getBoolean("ARG_STAT_IS_TELEPHONY")
                monthName = getString("ARG_STAT_MONTH_NAME")!!
                period = getString("ARG_STAT_PAGE1_PERIOD")!!
                resultLine = getString("ARG_STAT_RESULT_LINE") ?: ""
            }
        }
        itemContract = item
        // When item is null, toString on the null receiver stores the text "null" in these three
        // fields.
        contractId = item?.contractId.toString()
        nameTariff = item?.name.toString()
        appId = item?.applicationId.toString()
        // Shows the pager in its error/loading placeholder state until the pushed result replaces
        // it.
        setupViewPager(null, true)

        try {
            // Only a status comes back from this call; the statistics themselves are fetched after
            // the matching StatisticsEvent arrives.
            enqueue(client.fetchTrafficDetails(contractId, appId, 2, period), object : RestFactory.CallbackResponse<StatisticResponse>() {

                override fun showProgressDialogCallback() {
                }

                override fun result(response: StatisticResponse) {
                    handleResponseTraffic(response)
                }
            })
        } catch(e: Exception) {
            handleResponseTraffic()
            e.message
        }
    }

    private fun handleResponseTraffic(response: StatisticResponse? = null) {
        response?.status.equals("ok", ignoreCase = false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StatisticsEvent) {
        // Events not preceded by fetchDetails, or arriving after a result has been applied, are
        // dropped.
        if(!isWaitPush) return
        try {
            if(event.status == "success") {
                // The key from the push selects the prepared statistics for the same contract and
                // application IDs used by fetchDetails.
                enqueue(client.fetchTrafficDetailsByKey(contractId, appId, 2, event.usage_details_key), object: RestFactory.CallbackResponse<StatisticResponseByKey>(){
                    override fun showProgressDialogCallback() {
                    }

                    override fun showIfFailure(message: String) {
                        super.showIfFailure(message)
                        cancelDialog()
                        progressStat?.visibility = View.GONE
                    }

                    override fun result(data: StatisticResponseByKey) {
                        isWaitPush = false
                        cancelDialog()
                        progressStat?.visibility = View.GONE
                        removeErrorHandler()
                        // Any traffic type other than "data" is treated as telephony for both
                        // pages.
                        isTelephony = data.traffic_type != "data"
                        // An empty inetstat is passed with isError true, so the email action stays
                        // disabled while the tabs still show.
                        if(data.inetstat.isNotEmpty()){ // data is not empty, so pass it to the update view pager function
                            setupViewPager(data, false, false)
                        } else {
                            setupViewPager(data, true, false)
                        }
                        // Set even for empty data; the email action is still held back by
                        // myItemShouldBeEnabled.
                        isEmptyListContract = false
                    }
                })
            } else {
                progressStat?.visibility = View.GONE
                setupViewPager(null,true,false)
            }
        } catch (e: Exception){
            e.message
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the pending timeout from touching views that no longer exist.
        removeErrorHandler()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing it makes a fresh view reload the contract list instead of reusing this
        // contract.
        itemContract = null
    }

    private fun removeErrorHandler() {
        if (errorHandler != null) errorHandler?.removeCallbacksAndMessages(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For STATISTIC_PERIOD_AND_CONTRACT the result bundle must hold the month, the period and a serializable
        // ApplicationTicket. Otherwise the !! or the cast throws.
        if(resultCode == Activity.RESULT_OK && requestCode == STATISTIC_PERIOD_AND_CONTRACT) {
            val bundle = data?.getBundleExtra("STAT_OBJ_INTENT")
            monthName = bundle?.getString("ARG_STAT_MONTH_NAME")!!
            itemContract = bundle.getSerializable("ARG_STAT_ITEM_CONTRACT") as ApplicationTicket
            period = bundle.getString("ARG_STAT_PAGE1_PERIOD")!!
            // Replaces the arguments so later reads in fetchDetails and setupViewPager see the
            // chosen period and month.
            arguments = Bundle().apply {
                putSerializable("ARG_STAT_ITEM_CONTRACT", itemContract)
                putString("ARG_STAT_PAGE1_PERIOD", period)
                putString("ARG_STAT_MONTH_NAME", monthName)
            }
        }
    }

    /**
     * Listens to page changes of the pager; none of its callbacks change any state.
     */
    private inner class ActionListener: ViewPager.OnPageChangeListener {

        override fun onPageScrolled(pos: Int, posOffset: Float, posOffsetPixels: Int) {
        }

        override fun onPageSelected(pos: Int) {
            viewPager.adapter
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

}
