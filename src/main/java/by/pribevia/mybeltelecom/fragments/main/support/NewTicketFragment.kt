/*
 * Shows a form for writing a new support ticket: the user picks an application from a list, enters
 * a title and a message, and sends them from the options menu. The selected ApplicationTicket sets
 * the header labels and decides which request is sent. Opening the chooser hides the form behind a
 * RecyclerView, and onItemClick brings the form back and refreshes the labels. Sending is limited
 * to once every five seconds, and on success the back stack returns to SupportFragment.
 */
package by.pribevia.mybeltelecom.fragments.main.support

import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.ContractChooserAdapter
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket
import by.pribevia.mybeltelecom.rest.models.requests.CreateTicketMetalRequest
import by.pribevia.mybeltelecom.rest.models.requests.CreateTicketRequest
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.setGone
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_support_new_ticket.*

import okhttp3.ResponseBody

class NewTicketFragment : BaseAnimatedFragment(), ContractChooserAdapter.Listener {

    companion object {
        /**
         * Puts the list straight into the field rather than into arguments; this list feeds the
         * chooser and supplies the default selection.
         */
        fun newInstance(data: ArrayList<ApplicationTicket>): NewTicketFragment {
            val fragment = NewTicketFragment()
            fragment.dataApplications = data
            return fragment
        }
    }


    /**
     * selectService reads index 0 when nothing is selected yet, so an empty list throws there and
     * the catch absorbs it.
     */
    private var dataApplications: ArrayList<ApplicationTicket> = arrayListOf()

    /**
     * Stays null until the chooser opens or an item is clicked. While it is null, createTicket
     * sends the metal request with an empty contractId.
     */
    private var applicationTicket: ApplicationTicket? = null

    /**
     * Elapsed-realtime value of the last accepted send; createTicket compares against it.
     */
    private var mLastClickTime: Long = 0

    override fun getTitle() = getStringForLayoutByKey("ios.new_ticket_choose_title")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

    }

    override fun getLayoutRes(): Int =
            R.layout.fragment_support_new_ticket

    override fun onStart() {
        super.onStart()
        baseActivity.navigationView.setCheckedItem(R.id.support)
    }

    override fun initViews(view: View) {}


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        // Changes labels only if a selection already exists, for example when the view is rebuilt
        // inside the same fragment instance.
        applyDataForSelectedTicket()

        selectService.setSafeOnClickListener {
            try {
                lnr_new_ticket?.setGone(true)
                recyclerView?.setGone(false)
                recyclerView.layoutManager = LinearLayoutManager(context)
                // Falls back to the first entry so the adapter always gets a selected item.
                if(applicationTicket ==null)applicationTicket = dataApplications[0]
                // An entry with no login gets its name blanked. This changes the selected object
                // itself, which may be the same object held in dataApplications.
                if(applicationTicket!!.btkLogin == null)applicationTicket?.name = ""
                recyclerView.adapter = ContractChooserAdapter(dataApplications, this@NewTicketFragment, applicationTicket!!)
            } catch (e:Exception){
                e.message
            }
        }

        edt_message.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // At 1900 characters the code only warns and does not cut the text; the toast
                // shows again after every edit at or above the limit.
                if (s.length >= 1900) {
                    showToastMessage(getStringForLayoutByKey("ticker_create_limit"))
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        edt_title.requestFocus()
        Utils.showKeyboardForView(baseActivity, edt_title)
    }

    private fun applyDataForSelectedTicket() {
        applicationTicket?.let {
            // isEmpty treats null and "" the same way. With no login, the name goes in the main
            // label and the sub-label is hidden; otherwise the login is the main label and the
            // name is the sub-label.
            if (TextUtils.isEmpty(it.btkLogin)) {
                tv_application_sub.setGone(true)
                tv_application?.text = applicationTicket?.name

            } else {
                tv_application_sub.setGone(false)
                tv_application_sub?.text = applicationTicket?.name
                tv_application?.text = applicationTicket?.btkLogin
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.ticket_message_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.send) {
            createTicket()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun createTicket() {
        // Ignores taps within 5000 ms of the last accepted one: a last send at 10000 and a tap at
        // 14000 gives 4000, so it returns. The time is stored before validation, so an empty form
        // also blocks another try for five seconds.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 5000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        val id = applicationTicket?.applicationId ?: ""
        val contractId = applicationTicket?.contractId ?: ""
        val title = edt_title?.text.toString()
        val content = edt_message?.text.toString()

        if (title.isEmpty() || content.isEmpty()) {
            showSnackbar(getStringForLayoutByKey("survey_error"))
        } else if (id.isNotEmpty()) {
            enqueue(client.createTicket(CreateTicketRequest(title, content, id, contractId)), object : RestFactory.CallbackResponse<ResponseBody>() {
                override fun result(data: ResponseBody) {
                    // Closes the dialog, then pops back to the entry tagged with SupportFragment's
                    // simple class name.
                    cancelDialog()
                    moveToFragmentInBackStack (SupportFragment::class.java.simpleName)
                }
            })
        } else {

            enqueue(client.createTicketMetal(CreateTicketMetalRequest(title, content, contractId)), object : RestFactory.CallbackResponse<ResponseBody>() {
                override fun result(data: ResponseBody) {
                    cancelDialog()
                    moveToFragmentInBackStack(SupportFragment::class.java.simpleName)
                }
            })
        }
    }

    /**
     * Adapter callback: takes the picked entry, refreshes the labels and swaps the list back for
     * the form.
     */
    override fun onItemClick(position: Int, item: ApplicationTicket) {
        applicationTicket = item
        applyDataForSelectedTicket()

        lnr_new_ticket?.setGone(false)
        recyclerView?.setGone(true)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the back-button toggle that onViewCreated set up.
        hideToggleBackButton()
    }
}
