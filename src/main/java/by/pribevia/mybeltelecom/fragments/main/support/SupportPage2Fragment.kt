/*
 * Shows the paged archive of support tickets in a pull-to-refresh list and opens a chat screen for
 * a tapped ticket. The paging base class gets its per-page request from getCall and hands loaded
 * tickets to processArray, which switches between the list and an empty-state block. Loading
 * starts in onCreate. It runs again in onStart once items exist, and whenever
 * getInactiveByPushIfUserHere is called.
 */
package by.pribevia.mybeltelecom.fragments.main.support

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.PTRFragmentPagingRequest
import by.pribevia.mybeltelecom.rest.models.Ticket
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse
import by.pribevia.mybeltelecom.ui.BackPressedListener
import by.pribevia.mybeltelecom.utils.extentions.setVisible

import com.google.android.material.floatingactionbutton.FloatingActionButton

import retrofit2.Call

class SupportPage2Fragment : PTRFragmentPagingRequest<Ticket>(), BackPressedListener {

    companion object {
        fun newInstance() = SupportPage2Fragment()

    }

    override fun getLayoutRes() = R.layout.fragment_support_page1

    override fun getTitle(): String {
        return getStringForLayoutByKey("ios.other_support")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getData(false, true)
    }

    /**
     * Supplies the archive request for whichever page number the caller asks for.
     */
    override fun getCall(page: Int): Call<PaginationResponse<Ticket>> {
        return getClient().getTicketArchive(page)
    }

    fun getInactiveByPushIfUserHere() {
        getData(false, true)
    }

    /**
     * Each call adds another listener. The add-ticket button hides while the list scrolls and
     * comes back once scrolling stops.
     */
    fun handleScrollToHideFab() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView,
                                    dx: Int,
                                    dy: Int) {

                //Если скроллим вниз
                if (dy > 0) {
                    requireView().findViewById<FloatingActionButton>(R.id.bt_add_ticket).hide()
                }
                //Если скроллим вверх
                else if (dy < 0) {
                    if (requireView().findViewById<FloatingActionButton>(R.id.bt_add_ticket).isShown) {
                        requireView().findViewById<FloatingActionButton>(R.id.bt_add_ticket).hide()
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView,
                                              newState: Int) {

                //если скроллинг остановился
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    requireView().findViewById<FloatingActionButton>(R.id.bt_add_ticket).show()
                }

                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }


    /**
     * The progress bar is hidden first either way. With 0 tickets only title_help is visible, and
     * with 5 tickets only swipeLayout is visible.
     */
    override fun processArray(ticketsList: ArrayList<Ticket>) {
        if (requireView().findViewById<ProgressBar>(R.id.progressList) !=null)
            requireView().findViewById<ProgressBar>(R.id.progressList)?.visibility = View.GONE

        try {
            requireView().findViewById<LinearLayout>(R.id.title_help)?.setVisible(ticketsList.size == 0)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.setVisible(ticketsList.size != 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun getAdapter(): RecyclerView.Adapter<*>? {
        // Passing false as the active flag means rows never show unread-message counts.
        return TicketsAdapter(list, this, false)
    }

    /**
     * The target argument is ignored, so any tapped cell opens that ticket's chat.
     */
    override fun onCellClick(item: Ticket, view: View, target: Int) {
        replaceFragment(SupportChatFragment.newInstance(item), true)
    }

    override fun setInitViewStack(initViewStack: Boolean) {
        isInitViewStack = initViewStack
    }
    override fun setBackTransition(backTransition: Boolean) {
        isBackTransition = backTransition
    }

    /**
     * Skips the reload while the list is empty, leaving the first load to onCreate. Once items
     * exist, each time the fragment starts again it fetches fresh data.
     */
    override fun onStart() {
        super.onStart()

        if (list.isNotEmpty())
            getData(false, true)
    }

}
