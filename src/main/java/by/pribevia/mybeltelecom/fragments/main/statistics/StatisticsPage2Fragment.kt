/*
 * Displays a list of Inetstat records in reverse order. The list goes to one of two RecyclerViews,
 * depending on isTelephony: rvDetailingPhone with StatisticsDetailingPhoneAdapter, or rvDetailing
 * with StatisticsDetailingAdapter. A null or empty list shows the no-data text instead. The list
 * and flag are set through newInstance before the fragment is shown.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.adapter.StatisticsDetailingAdapter
import by.pribevia.mybeltelecom.fragments.main.statistics.adapter.StatisticsDetailingPhoneAdapter
import by.pribevia.mybeltelecom.rest.models.response.statistics.Inetstat
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import java.util.Collections

class StatisticsPage2Fragment : BaseFragment() {

    private var list: List<Inetstat>? = null
    var isTelephony = false

    /**
     * This is a member function, so it needs an existing instance. It returns a new fragment
     * carrying list and isTelephony, and leaves the receiver unchanged.
     */
    fun newInstance(list: List<Inetstat>?, isTelephony: Boolean): StatisticsPage2Fragment {
        val fragment = StatisticsPage2Fragment()
        fragment.list = list
        fragment.isTelephony = isTelephony
        return fragment
    }


    fun newInstance(): StatisticsPage2Fragment {
        return StatisticsPage2Fragment()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layoutRes, container, false)
    }

    /**
     * This only chooses the adapter path by isTelephony. Any exception raised there is swallowed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        baseActivity.navigationView.setCheckedItem(R.id.statistics)
        try {
            val list = list
            if (isTelephony) {
                initDetailingPhoneAdapter(list)
            } else {
                initDetailingAdapter(list)
            }
        } catch (e: Exception) {
            e.message
        }

    }

    public override fun getTitle() = getStringForLayoutByKey("statistic")

    /**
     * Fills rvDetailing and toggles its visibility against txtNoData. Errors leave the views as
     * they were laid out.
     */
    private fun initDetailingAdapter(detailingList: List<Inetstat>?) {
        try {
            val rvDetailing = requireView().findViewById<RecyclerView>(R.id.rvDetailing)
            val txt_no_data = requireView().findViewById<LocalizedTextView>(R.id.txtNoData)
            if (detailingList != null && detailingList.isNotEmpty()) {
                // This reverses the given list object in place, so the caller's list changes too.
                // For example, [a, b, c] becomes [c, b, a]. Running this again on a recreated view
                // flips the list back. A list that rejects changes throws here, and the catch
                // skips setup.
                Collections.reverse(detailingList)
                val layoutManager = LinearLayoutManager(activity)
                rvDetailing?.run {
                    adapter = StatisticsDetailingAdapter(detailingList)
                }
                rvDetailing?.run {
                    setHasFixedSize(true)
                }
                rvDetailing?.run {
                    this.layoutManager = layoutManager
                }
                rvDetailing?.run {
                    visibility = View.VISIBLE
                }
                rvDetailing?.run {
                    // With nested scrolling off, an enclosing scrolling container handles the
                    // scroll instead of this list.
                    isNestedScrollingEnabled = false
                }
                txt_no_data?.run {
                    visibility = View.GONE
                }
            } else {
                // On a null or empty list, only the no-data text is visible.
                txt_no_data?.run {
                    visibility = View.VISIBLE
                }
                rvDetailing?.run {
                    visibility = View.GONE
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Follows the same steps as initDetailingAdapter but targets rvDetailingPhone with
     * StatisticsDetailingPhoneAdapter.
     */
    private fun initDetailingPhoneAdapter(detailingList: List<Inetstat>?) {
        try {
            val rvDetailingPhone = requireView().findViewById<RecyclerView>(R.id.rvDetailingPhone)
            val txt_no_data = requireView().findViewById<LocalizedTextView>(R.id.txtNoData)

            if (detailingList != null && detailingList.isNotEmpty()) {
                // The same in-place reversal applies here, with the same effect on the shared
                // list.
                Collections.reverse(detailingList)
                val layoutManager = LinearLayoutManager(activity)

                rvDetailingPhone?.run {
                    adapter = StatisticsDetailingPhoneAdapter(detailingList)
                }
                rvDetailingPhone?.run {
                    setHasFixedSize(true)
                }
                rvDetailingPhone?.run {
                    this.layoutManager = layoutManager
                }
                rvDetailingPhone?.run {
                    visibility = View.VISIBLE
                }
                rvDetailingPhone?.run {
                    isNestedScrollingEnabled = false
                }
                txt_no_data?.run {
                    visibility = View.GONE
                }
            } else {
                txt_no_data?.run {
                    visibility = View.VISIBLE
                }
                rvDetailingPhone?.run {
                    visibility = View.GONE
                }
            }
        } catch (e: Exception) {
        }

    }

    override fun getLayoutRes() = R.layout.fragment_statistics_page2

    override fun initViews(view: View) {

    }
}
