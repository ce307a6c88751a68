/*
 * Shows the user's active support tickets as a paged list fetched by getTicketActive, and opens a
 * chat fragment when a row is tapped. It loads data in onCreate, reloads in onStart once the list
 * holds items, and the host screen can force a reload through getActiveByPushIfUserHere. When
 * created with a nonzero idTicket, processArray opens that ticket's chat from the first result
 * containing it, then clears the id so it opens only once.
 */
package by.pribevia.mybeltelecom.fragments.main.support

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.PTRFragmentPagingRequest
import by.pribevia.mybeltelecom.rest.models.Ticket
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse
import by.pribevia.mybeltelecom.ui.BackPressedListener
import by.pribevia.mybeltelecom.utils.extentions.setVisible
import kotlinx.android.synthetic.main.fragment_support_page1.*
import retrofit2.Call

class SupportPage1Fragment : PTRFragmentPagingRequest<Ticket>(), BackPressedListener {
    /**
     * Nonzero means open this ticket's chat as soon as a loaded list contains it.
     */
    var idTicket = 0

    override fun getTitle(): String {
        return getStringForLayoutByKey("ios.other_support")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getData(false, true)
    }

    /**
     * Returns the active-tickets request for the given page number.
     */
    override fun getCall(page: Int): Call<PaginationResponse<Ticket>> {
        return client.getTicketActive(page)
    }

    fun getActiveByPushIfUserHere() {
        getData(false,true)
    }

    /**
     * The help text and the list are shown in turn: an empty result shows only the help, and one
     * or more tickets shows only the list.
     */
    override fun processArray(ticketsList: ArrayList<Ticket>) {
        //индикатор загрузки убираем всегда
        progressList?.visibility = View.GONE

        //Если есть хоть одно активное обрабаткование, то не показывается пояснительное,
        //что если тициетов нет, то можно написать обращение чуть выше
        try {
            ticketsList.let { title_help?.setVisible(it.isEmpty()) }
            swipeLayout?.setVisible(ticketsList.isNotEmpty())

            // Ticket ids are strings parsed to Int, e.g. idTicket 42 matches id "42". A
            // non-numeric id throws, which the catch below handles, ending the search.
            if (idTicket != 0) {
                for (ticket in ticketsList) {
                    if (Integer.parseInt(ticket.id) == idTicket) {
                        // Cleared before navigating, so later reloads from onStart or a push do
                        // not open the chat again.
                        this.idTicket = 0

                        replaceFragment(SupportChatFragment.newInstance(ticket), true)
                        return
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }



    override fun getAdapter(): RecyclerView.Adapter<*> {
        return TicketsAdapter(list, this, true)
    }

    override fun onCellClick(item: Ticket, view: View, target: Int) {
        replaceFragment(SupportChatFragment.newInstance(item), true)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_support_page1
    }

    override fun setInitViewStack(initViewStack: Boolean) {isInitViewStack = initViewStack}
    override fun setBackTransition(backTransition: Boolean) {isBackTransition = backTransition}

    override fun onStart() {
        super.onStart()
        // The first load comes from onCreate, so onStart reloads only when data is already
        // present, e.g. on returning from a chat.
        if (list.isNotEmpty())
            getData(false,true)
    }

    companion object {
        fun newInstance(): SupportPage1Fragment {
            return SupportPage1Fragment()
        }

        fun newInstance(idTicket: Int): SupportPage1Fragment {
            val fragment = SupportPage1Fragment()
            fragment.idTicket = idTicket
            return fragment
        }
    }

}
