/*
 * Shows the tariffs that one application can switch to and lets the user change tariff now,
 * schedule the change for a chosen date, or cancel an already scheduled change. The `application`
 * field must be set before the view is created, because onViewCreated either fills the list from
 * it or shows a message that may include its availability date. Taps from the adapter arrive in
 * onCellClick, which shows confirmation dialogs and sends requests through `enqueue` on `client`.
 * After a successful request, getContractData reloads the contract and applyData refills the list.
 * The event bus is registered when the view is created and on resume, and unregistered on pause.
 */
package by.pribevia.mybeltelecom.fragments.contract.changing

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.DatePicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.RVClickListener
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentSubAnswerDialog
import by.pribevia.mybeltelecom.fragments.contract.options.BaseOptionsFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.DelayedData
import by.pribevia.mybeltelecom.rest.models.Tariff
import by.pribevia.mybeltelecom.rest.models.requests.ChangeTariffRequest
import by.pribevia.mybeltelecom.rest.models.requests.DelayedOptionRequest
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.setVisible

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ChangingTariffsFragment : BaseOptionsFragment(), RVClickListener<Tariff> {

    /**
     * Backing list handed to the adapter at creation; onViewCreated and applyData clear and refill
     * this same instance rather than replacing it.
     */
    private val tariffs = ArrayList<Tariff>()
    private var adapter: ChangingTariffsAdapter? = null
    /**
     * Expected to be set by the caller before the view is created; onViewCreated tolerates null,
     * but applyData and the change-tariff branch of onCellClick dereference it with `!!`.
     */
    var application: Application? = null
    override fun getTitle() = getStringForLayoutByKey("ios.change_tariff_nav")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getContractDetailsActivity().hideHeader()
        registerEventBus()
        setHasOptionsMenu(true)
        // A null or empty tariff list both take the "no data" branch, which hides the list and
        // shows the message view instead.
        if (application?.availableTariffs != null && application!!.availableTariffs.isNotEmpty()) {
            requireView().findViewById<LocalizedTextView>(R.id.tvNoDataList).setVisible(false)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).setVisible(true)
            val recyclerView = view.findViewById<RecyclerView>(by.pribevia.my.R.id.recyclerView)
            val layoutManager = LinearLayoutManager(context)
            recyclerView.setHasFixedSize(false)
            recyclerView.layoutManager = layoutManager
            tariffs.clear()
            tariffs.addAll(application!!.availableTariffs)
            // `contract` comes from the base class and must be non-null here, or `!!` throws while
            // the view is being built.
            adapter = ChangingTariffsAdapter(recyclerView, tariffs, this, contract!!.isUser, application!!)
            adapter!!.setHasStableIds(true)
            recyclerView.adapter = adapter
        } else {
            requireView().findViewById<LocalizedTextView>(R.id.tvNoDataList).setVisible(true)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).setVisible(false)
            if(application != null && application!!.changeTariffAvailableSince != null) {
                try {
                    val dateString = application!!.changeTariffAvailableSince
                    // The app's "by" localization code is passed to Locale as "bel"; every other
                    // code is used unchanged.
                    val stringDate = SimpleDateFormat("yyyy-MM-dd", Locale(if(localData.getLocalization() == "by") "bel" else localData.getLocalization()))
                    val date = stringDate.parse(dateString)
                    val text = requireView().findViewById<LocalizedTextView>(R.id.tvNoDataList)
                    // If the availability date is already past, this shows the plain "no tariffs"
                    // text; otherwise it shows the "will be available" text with the formatted
                    // date on a new line.
                    text.text = if(date.compareTo(Date()) < 0) LocalData.getStringForLayoutByKey("mobile.no_tarrifs_available") else LocalData.getStringForLayoutByKey("mobile.tariff_change_will_available") + "\n" + Utils.UIFormatStringDate(date)

                } catch (e: ParseException) {
                    // A date that does not match yyyy-MM-dd is only logged, so the message view
                    // keeps its default text.
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        registerEventBus()
    }

    override fun onPause() {
        super.onPause()
        unRegisterEventBus()
    }

    /**
     * Clearing the menu removes any items the host activity added, so this screen shows none.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The back toggle shown here is hidden again in onDestroyView, so the two calls stay
        // paired.
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        getBaseActivity().setTitleColorBlack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()

    }

    /**
     * Only the entry whose id matches the current application is applied; if none matches, the
     * list is left unchanged, and if several match, the last one wins. The adapter gets a copy of
     * the list, not the `tariffs` instance.
     */
    override fun applyData(applications: java.util.ArrayList<Application>) {
        for (a in applications){
            if(a.id == application!!.id){
                tariffs.clear()
                tariffs.addAll(a.availableTariffs)
                adapter?.setData(ArrayList(a.availableTariffs))
            }
        }
    }

    override fun isBackCanBePressed(): Boolean? {
        // Restores the host activity's start UI before the base class decides whether back may
        // proceed.
        getContractDetailsActivity().backToStartUI()
        return super.isBackCanBePressed()
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCellClick(item: Tariff, holder: View?, target: Int) {
        // `target` tells which control in the row was tapped, as reported by
        // ChangingTariffsAdapter.
        when (target) {
            ChangingTariffsAdapter.TARGET_DELAY_ACTION -> {
                try {
                    val delayedData: DelayedData = item.delayedData
                    // startAt comes in two lines (date, then time), joined back for the parser
                    val dateString = delayedData.startAt.replace("\n", " ")
                    val stringDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(if(localData.getLocalization() == "by") "bel" else localData.getLocalization()))
                    // Uses the full date-and-time pattern; a startAt value without a time part
                    // fails here, and the dialog is then skipped and only logged.
                    var date = stringDate.parse(dateString)
                    val delayDate = Utils.UIFormatStringDate(date)

                    InfoFragmentDialog
                            .newInstance(getStringForLayoutByKey("ios.delay_cancel"), "${delayDate} : ${getStringForLayoutByKey("ios.delay_first_ChangeApplicationTariff")} ${application?.tariff?.name} ${getStringForLayoutByKey("ios.delay_second_ChangeApplicationTariff")} ${item.name}", true)
                            .setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
                                override fun onResult(result: Any?) {
                                    // A null result means the user dismissed the dialog without
                                    // confirming, so nothing is deleted.
                                    if (result == null || client == null) {
                                        return
                                    }
                                    enqueue(client.deleteDelayedAction(item.delayedData.id),
                                            object : RestFactory.CallbackResponse<StatusResponse>() {
                                                override fun result(data: StatusResponse) {
                                                    // The progress dialog is closed whatever the
                                                    // outcome, but the contract is reloaded only on
                                                    // success.
                                                    cancelDialog()
                                                    if (data.isSuccess) {
                                                        getContractData()
                                                    }
                                                }
                                            })
                                }
                            })
                            .show(fragmentManager)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
            ChangingTariffsAdapter.TARGET_CHANGE_TARIFF -> {
                // Builds the dialog body: the tariff's individual price in roubles, then, if
                // present, the first term as plain text, three blank lines below.
                val sb = StringBuilder()
                sb.append(getStringForLayoutByKey("s_your_new_bill"))
                sb.append(" ")
                sb.append(item.individualPrice)
                sb.append(" ")
                sb.append(getStringForLayoutByKey("rub"))
                if(item.terms.isNotEmpty() && item.terms[0] != null) {
                    sb.append("\n\n\n")
                    // Html.fromHtml strips the markup from the first term's `ru` text, using
                    // compact mode on API 24 and above and the legacy overload below that.
                    sb.append(if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(item.terms[0].texts.ru, Html.FROM_HTML_MODE_COMPACT).toString() else Html.fromHtml(item.terms[0].texts.ru).toString())
                }
                val d = sb.toString()
                val listener = object : BaseFragmentDialog.ResultListener<Any> {
                    override fun onResult(result: Any?) {
                        if (result == null) {
                            return
                        }
                        // A result of 1 means "change now". Any other non-null result opens the
                        // date picker to schedule the change instead.
                        if (result as Int == 1) {
                            enqueue(client.changeTariffForApplication(contract?.id, application?.id, ChangeTariffRequest(item.btkId)),
                                    object : RestFactory.CallbackResponse<StatusResponse>() {
                                        override fun result(data: StatusResponse) {
                                            cancelDialog()
                                            // The confirmation appears only after the response
                                            // arrives, and it is not gated on isSuccess.
                                            showConfirmDialog()
                                        }
                                    })
                        }else{
                            try {
                                // When changeTariffAvailableSince is null, an empty string is
                                // passed, so showDateDialog starts from today. A date the picker
                                // cannot parse throws and is caught below.
                                showDateDialog(item, application!!.changeTariffAvailableSince ?: "")
                            }catch (e: Exception){
                                e.printStackTrace()
                            }
                        }
                    }
                }
                // If the change is allowed now, or no availability date is known, the plain dialog
                // is used. Otherwise the delayed-change variant also receives the availability
                // date.
                if (application!!.isCanChangeTariff || application?.changeTariffAvailableSince == null) {
                    InfoFragmentSubAnswerDialog.newInstance(getStringForLayoutByKey("s_change_tariff_popup_title"), d, getStringForLayoutByKey("ios.service_delay_button"))
                            .setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
                                override fun onResult(result: Any?) {
                                    listener.onResult(result)
                                }
                            }).show(fragmentManager)
                }else{
                    InfoFragmentSubAnswerDialog.newInstanceDelayedChange(getStringForLayoutByKey("s_change_tariff_popup_title"), d, getStringForLayoutByKey("ios.service_delay_button"), application!!.changeTariffAvailableSince)
                            .setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
                                override fun onResult(result: Any?) {
                                    listener.onResult(result)
                                }
                            }).show(fragmentManager)
                }

            }
        }
    }

    /**
     * `date` must be empty or in yyyy-MM-dd HH:mm:ss form. The picker opens on the later of that
     * date and now, and the request is sent once a day is chosen.
     */
    fun showDateDialog(item: Tariff, date: String = ""){

        // The calendar created here both seeds the picker and, after the user picks a day, becomes
        // the scheduled moment.
        var oldDateStart = Calendar.getInstance()

        val nowDate = Calendar.getInstance()

        val today = nowDate.timeInMillis
        if(date.isNotEmpty()){
            val spf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            oldDateStart.time = spf.parse(date)
        }

        // A past or absent start date is replaced by the current moment, so the picker never opens
        // on a day already gone.
        if (today > oldDateStart.timeInMillis) oldDateStart = Calendar.getInstance()

        val year = oldDateStart.get(Calendar.YEAR)
        val month = oldDateStart.get(Calendar.MONTH)
        val day = oldDateStart.get(Calendar.DAY_OF_MONTH)
        val datePicker = DatePickerDialog(getBaseActivity(), object : DatePickerDialog.OnDateSetListener {
            @SuppressLint("SimpleDateFormat")
            override fun onDateSet(view: DatePicker?, yearDatePicker: Int, monthOfYear: Int, dayOfMonth: Int) {

                // Only the year, month and day are replaced; the time of day kept from the start
                // calendar goes into the request.
                oldDateStart.set(yearDatePicker, monthOfYear, dayOfMonth)
                enqueue(client.delayedAction(DelayedOptionRequest.createFlowForTariff(application?.id, Date(oldDateStart.timeInMillis), item.btkId)),
                        object : RestFactory.CallbackResponse<StatusResponse>() {
                            override fun result(data: StatusResponse) {
                                cancelDialog()
                                if (data.isSuccess) {
                                    getContractData()
                                    showSnackbar(getStringForLayoutByKey("tariff_delay"))
                                }
                            }
                        })
            }
        }, year, month, day)

        // The upper bound is 31 December of the current year, since MONTH is zero-based and 11 is
        // December, so changes cannot be scheduled into a later year.
        val calendarMax = Calendar.getInstance()
        calendarMax.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
        calendarMax.set(Calendar.MONTH, 11)
        calendarMax.set(Calendar.DAY_OF_MONTH, 31)

        datePicker.datePicker.maxDate = calendarMax.timeInMillis
        if(date.isNotEmpty()) datePicker.datePicker.minDate = oldDateStart.timeInMillis
        else datePicker.datePicker.minDate = Date().time - 10000
        datePicker.show()
    }

    fun showConfirmDialog() {
        // A non-null result from this dialog sends the activity back, closing this screen after a
        // successful request. The listener is attached after show is called.
        InfoFragmentDialog.newInstance(getStringForLayoutByKey("s_tariff_request_send1"), false)
                .show(fragmentManager).setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
                    override fun onResult(result: Any?) {
                        if (result == null) {
                            return
                        }
                        getContractDetailsActivity().onBackPressed()
                    }
                })
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_tariffs_changing
    }

    override fun initViews(view: View) {}

    /**
     * Turns off the base class's insert animation for this screen.
     */
    override fun isAnimatedForAllInserts() = false

    companion object {
        fun newInstance(): ChangingTariffsFragment {
            return ChangingTariffsFragment()
        }
    }
}
