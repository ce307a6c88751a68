package by.pribevia.mybeltelecom.fragments.main.support

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.RVClickListener
import by.pribevia.mybeltelecom.data.eventbus.ChatMessageEvent
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Answer
import by.pribevia.mybeltelecom.rest.models.Ticket
import by.pribevia.mybeltelecom.rest.models.requests.AnswerRequest
import by.pribevia.mybeltelecom.rest.models.response.AnswerResponse
import by.pribevia.mybeltelecom.utils.compareDatesClientWithoutTime
import by.pribevia.mybeltelecom.utils.findDateInDates

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Chat of one support ticket: its messages grouped by day, newest at the bottom, and a field to
 * answer. A message pushed for the tickets (ChatMessageEvent, also CloseChatEvent) reloads the chat
 * while it is shown.
 */
class SupportChatFragment : BaseAnimatedFragment(), RVClickListener<DateAnswerModel> {

    companion object {
        /**
         * The ticket is kept only in a field, not in the arguments Bundle.
         */
        fun newInstance(ticket: Ticket): SupportChatFragment {
            val fragment = SupportChatFragment()
            fragment.ticket = ticket
            return fragment
        }
    }

    private var ticket: Ticket? = null

    override fun getTitle(): String? = ticket?.title

    override fun getLayoutRes(): Int = R.layout.fragment_support_chat

    override fun initViews(view: View) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        // Reversed, so the first group (the newest day) sits at the bottom.
        view.findViewById<RecyclerView>(R.id.rv_chat).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        getMessages(true)
    }

    override fun onStart() {
        super.onStart()
        baseActivity.navigationView.setCheckedItem(R.id.support)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.ticket_message_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.send) {
            sendMessage()
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ChatMessageEvent) {
        getMessages(false)
    }

    private fun getMessages(showProgress: Boolean) {
        enqueue(client.getTicketDetails(ticket?.id), object : RestFactory.CallbackResponse<Ticket>() {
            override fun result(data: Ticket) {
                cancelDialog()
                showMessages(data)
            }

            override fun showProgressDialogCallback() {
                if (showProgress) super.showProgressDialogCallback()
            }
        })
    }

    private fun sendMessage() {
        val edit = view?.findViewById<EditText>(by.pribevia.my.R.id.messageEdit) ?: return
        val message = edit.text.toString().trim()
        if (message.isEmpty()) return
        enqueue(client.createAnswer(ticket?.id, AnswerRequest(message)), object : RestFactory.CallbackResponse<AnswerResponse>() {
            override fun result(data: AnswerResponse) {
                cancelDialog()
                if (data.isSuccess) {
                    edit.setText("")
                    getMessages(false)
                }
            }
        })
    }

    /**
     * Groups the ticket's messages by day, newest day and newest message first; the oldest
     * message, the ticket's own text, thus ends up at the top with the name of the ticket's
     * application (its tariff). The server lists them oldest first, so messages of the same
     * second are reversed before the stable sort to keep them newest first too.
     */
    private fun showMessages(details: Ticket) {
        try {
            val sorted = (details.answers ?: arrayListOf<Answer>()).reversed().sortedByDescending { it.createdAt }
            val dates = arrayListOf<String>()
            for (answer in sorted) {
                if (!findDateInDates(answer.createdAt, dates)) dates.add(answer.createdAt)
            }
            val groups = ArrayList(dates.map { date ->
                DateAnswerModel(date, ArrayList(sorted.filter { compareDatesClientWithoutTime(it.createdAt, date) }))
            })
            view?.findViewById<RecyclerView>(R.id.rv_chat)?.adapter =
                ChatDateAdapter(groups, this, details.application?.name ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCellClick(item: DateAnswerModel, v: View, flag: Int) {}
}
