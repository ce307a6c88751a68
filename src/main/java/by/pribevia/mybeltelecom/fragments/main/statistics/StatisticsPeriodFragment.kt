/*
 * Builds the names of the twelve months ending with the current one and shows them in a
 * RecyclerView through StatisticsPeriodAdapter, passing along the currently chosen monthName. The
 * fragment arguments carry state both ways: newInstance writes monthName and period, initMainList
 * reads them when the view is created, and onItemClick overwrites them with the picked month. That
 * bundle is then sent back to the target fragment inside an intent. The intent's class depends on
 * which back-stack entry sits under this one.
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
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.adapter.StatisticsPeriodAdapter
import by.pribevia.mybeltelecom.fragments.main.statistics.email.StatisticsEmailFragment
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.STATISTIC_PERIOD
import kotlinx.android.synthetic.main.fragment_statistics_period.*
import java.util.Calendar

/**
 * Lists the last twelve months, newest first. Picking one sends it to the target fragment as
 * request STATISTIC_PERIOD and closes this screen.
 */
class StatisticsPeriodFragment : BaseFragment(), StatisticsPeriodAdapter.Listener {

    /**
     * Filled from Utils.listMonth the first time getListMonths runs. It is indexed by
     * Calendar.MONTH, so index 0 is January.
     */
    private var months = arrayListOf<String>()
    var monthName = ""
    var period = ""

    companion object {
        /**
         * The keys must match the ones read in initMainList and written in onItemClick, or
         * initMainList fails on its non-null assertions.
         */
        fun newInstance(monthName: String, period: String) =
            StatisticsPeriodFragment().apply {
                val args = Bundle()
                args.putString("ARG_STAT_MONTH_NAME", monthName)
                args.putString("ARG_STAT_PAGE1_PERIOD", period)
                arguments = args
            }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_statistics_period
    }

    override fun initViews(view: View) {

    }

    /**
     * Inflates without attaching, since the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutRes(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMainList()
    }


    /**
     * Runs after the activity exists, because it changes the activity's toolbar and back toggle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.toolbar.setTitleTextColor(Color.BLACK)
    }

    override fun getTitle() = getStringForLayoutByKey("period")


    override fun onItemClick(position: Int, monthName: String, itemView: View) {
        this.monthName = monthName
        // Period is "-" followed by how many months before the current one the row is. Row 0 gives
        // "-0" and row 3 gives "-3", because rows are listed newest first.
        period = if (position == 0) {
                     "-0"
                 } else {
                     "-$position"
                 }

        val bundle = Bundle()
        bundle.putString("ARG_STAT_MONTH_NAME", monthName)
        bundle.putString("ARG_STAT_PAGE1_PERIOD", period)
        // The arguments are replaced rather than edited, so the bundle sent back holds only the
        // picked month and its offset.
        arguments = bundle

        try {
            // If baseActivity is null, count is null and the click does nothing.
            val count = baseActivity?.supportFragmentManager?.backStackEntryCount
            if (count != null) {
                // count - 2 is the entry just below this screen's own. With fewer than two entries
                // this call throws, the catch below swallows it, no result is sent, and the screen
                // stays open.
                val fragmentName = baseActivity?.supportFragmentManager?.getBackStackEntryAt(count - 2)?.name

                val intent = if (fragmentName == "StatisticsEmailFragment") {
                                 Intent(baseActivity, StatisticsEmailFragment::class.java)
                             } else {
                                 Intent(baseActivity, StatisticsPage1Fragment::class.java)
                             }
                intent.putExtra("MONTH_INTENT", arguments)

                // The result is delivered by calling onActivityResult on the target directly. If
                // there is no target fragment, this call is skipped but the back stack is still
                // popped.
                targetFragment?.onActivityResult(
                    STATISTIC_PERIOD,
                    Activity.RESULT_OK,
                    intent
                )
                fragmentManager?.popBackStack()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * If arguments are null, monthName and period keep their empty defaults. If either key is
     * missing, the !! throws.
     */
    private fun initMainList() {
        arguments?.let {
            monthName = it.getString("ARG_STAT_MONTH_NAME")!!
            period = it.getString("ARG_STAT_PAGE1_PERIOD")!!
        }


        val lines = getListMonths()

                    val layoutManager = LinearLayoutManager(activity)

                    val adapter = StatisticsPeriodAdapter(lines, this, monthName)
                    recyclerView.setHasFixedSize(true)
                    recyclerView.layoutManager = layoutManager
                    recyclerView.adapter = adapter
    }


    /**
     * Walks back from today one month at a time. For example, in March it yields March, February,
     * January, December and so on, down to April. If months has fewer than twelve entries, the
     * exception is swallowed and the partial list is returned.
     */
    private fun getListMonths(): ArrayList<String> {
        val listOfMonth = arrayListOf<String>()

        try {
            if (months.isEmpty())
                months = Utils.listMonth

            val c = Calendar.getInstance()

            for (i in 0..11) {
                val m = c.get(Calendar.MONTH)
                listOfMonth.add(months[m])
                c.add(Calendar.MONTH, -1)
            }

        } catch (e: Exception) {
            e.message
        }

        return listOfMonth
    }

    /**
     * Undoes the back toggle that onActivityCreated showed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()
    }

}
