/*
 * Runs a contract's balance top-up screen in one of three modes: bank card payment, promised
 * payment, or express payment with two 8-character PINs. The isBank and isExpress setters own the
 * mode. Each rewrites the title, the swap-button labels, the visible input panels, the sum limit
 * and the pay-button state, and isBank always clears express first so the visibility reset runs
 * before any promised-payment block is applied. The pay button and the keyboard Done action both
 * go through onPaymentAction to one of three REST calls. Card payments hand the server's order to
 * the AssistSDK pay engine, whose callbacks here report the outcome and open the card payment
 * details screen. Promised-payment history is reloaded on view creation, after an approved promise
 * and on a matching sticky EventBus event.
 */
package by.pribevia.mybeltelecom.fragments.contract.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity
import by.pribevia.mybeltelecom.activities.PaymentCardDetailsActivity
import by.pribevia.mybeltelecom.data.eventbus.UpdateEventContract
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.fragments.contract.base.BaseContractsFragment
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.PromisePayDetail
import by.pribevia.mybeltelecom.rest.models.requests.CardExpressPaymentRequest
import by.pribevia.mybeltelecom.rest.models.requests.CardPayment
import by.pribevia.mybeltelecom.rest.models.requests.PromisePaymentRequest
import by.pribevia.mybeltelecom.rest.models.response.CardPaymentData
import by.pribevia.mybeltelecom.rest.models.response.EventPaymentCardResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.onAfterTextChanged
import by.pribevia.mybeltelecom.utils.extentions.placeCursorToEnd
import by.pribevia.mybeltelecom.utils.extentions.setGone
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener
import by.pribevia.mybeltelecom.utils.extentions.setVisible
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.galterix.sdk.AssistPaymentData
import ru.galterix.sdk.AssistSDK
import ru.galterix.sdk.engine.PayEngineListener
import ru.galterix.sdk.storage.AssistTransaction

/**
 * Acts as the PayEngineListener passed to the engine in preparePayment, so every card payment
 * outcome comes back through the four callbacks at the end of this class.
 */
class TypesPaymentFragment : BaseContractsFragment(), PayEngineListener {
    private val SERVER_URL = "https://test.paysec.by"
    /**
     * Order states and error texts equal to either value, ignoring case, carry no useful message.
     * They are either hidden or replaced by a localized generic error.
     */
    private val UNKNOWN_RU = "Неизвестно"
    private val UNKNOWN_EN = "Unknown"
    /**
     * A promised-payment detail whose status equals either value, ignoring case, counts as an open
     * promise, and getPromiseDetails then blocks new promised payments.
     */
    val FAILED = "Просрочен"
    val ACTIVED = "Активен"
    /**
     * Holds the last sum that passed isInputSumValid. It lives on the fragment, so card mode can
     * write it back into the input after the view is recreated or the mode switches back to card.
     */
    var sumToInput = 0f
    override fun initViews(view: View) {}

    override fun getLayoutRes(): Int {
        return R.layout.fragment_types_payment
    }

    /**
     * Extra gate for the swap-buttons panel. The isExpress setter shows that panel only when this
     * is true and the contract allows promised or express payment.
     */
    var isOtherActionsEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The menu callback is requested only so onCreateOptionsMenu can clear any items the host
        // activity added.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contractDetailsActivity.hideHeader()

        // Payment history is hidden for contracts flagged isPhoneMetal; contract!! throws when no
        // contract is set.
        requireView().findViewById<LocalizedTextView>(R.id.tvPaymentHistory)?.visibility =
            if (contract!!.isPhoneMetal) {
                View.GONE
            } else View.VISIBLE

        // This value is replaced when isBank is re-assigned below, because the isExpress setter
        // shows the panel when either payment type is allowed, not only when both are.
        requireView().findViewById<LinearLayout>(R.id.layoutOtherActions)?.visibility =
            if (isPromisedPaymentEnabled && isExpressPaymentEnabled) {
                View.VISIBLE
            } else View.GONE

        // Goes to the mode named on the button label. From card mode !false && !true gives false
        // (promised), from promised mode it gives true (card), and from express mode !true gives
        // false (promised).
        requireView().findViewById<CardView>(R.id.btnAction1)?.setOnClickListener {
            isBank = !isExpress && !isBank
        }

        // Enters express mode, or returns from express to card. The isBank setter clears isExpress
        // itself.
        requireView().findViewById<CardView>(R.id.btnAction2)?.setOnClickListener {
            if (isExpress) {
                isBank = true
            } else {
                isExpress = true
            }
        }

        requireView().findViewById<LocalizedTextView>(R.id.btnPay)?.also { btnPay ->
            btnPay.setSafeOnClickListener {
                onPaymentAction()
            }
        }

        // Done submits the same way as the pay button. Returning true consumes every editor
        // action, not only Done.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)?.also { editText ->
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onPaymentAction()
                }
                true
            }
        }

        requireView().findViewById<LocalizedTextView>(R.id.tvPaymentHistory)?.setOnClickListener {
            showHistory()
        }

        // In express mode the sum field is hidden, so the typed sum drives the pay button only in
        // card and promised modes. Parse errors from the typed text are caught and printed.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)
            ?.addTextChangedListener(onAfterTextChanged {
                try {
                    if (!isExpress) {
                        isPaymentEnabled = isInputSumValid()
                    }
                    if (isInputSumValid()) {
                        sumToInput = it.toFloat()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        // A change to either PIN re-checks both PINs, but only while express mode is on.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.inputPin1)
            ?.addTextChangedListener(onAfterTextChanged {
                if (isExpress) {
                    isPaymentEnabled = isPinsValid(pin1, pin2)
                }
            })
        requireView().findViewById<LocalizedTextInputEditText>(R.id.inputPin2)
            ?.addTextChangedListener(onAfterTextChanged {
                if (isExpress) {
                    isPaymentEnabled = isPinsValid(pin1, pin2)
                }
            })
        // Re-applies the current payment mode to the views
        isBank = isBank
        // Puts the remembered sum back with the cursor at its end, so sumToInput 12.5f shows as
        // 12.5. This happens only in card mode, because promised mode starts from an empty field.
        if (sumToInput > 0f && isBank) {
            requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)?.setText(sumToInput.toString())
            requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)?.let { editText ->
                editText.setSelection(editText.text?.length ?: 0)
            }
        }
        // Fetches open promised payments; the reply may block promised mode through
        // setPromisePaymentValid.
        getPromiseDetails()
    }

    override fun isBackCanBePressed(): Boolean? {
        // Resets the host activity to its start UI before the base class decides whether back may
        // proceed.
        contractDetailsActivity.backToStartUI()
        return super.isBackCanBePressed()
    }

    override fun getTitle(): String {
        return getStringForLayoutByKey("mobile.balance_filling")
    }

    /**
     * Assigning this, even its current value, re-renders card or promised mode. Clearing express
     * restores the default panel visibility; labels, the sum limit and the input text follow.
     * Before the view exists only the flags change.
     */
    var isBank: Boolean = true
        set(value) {
            field = value

            // Sits before the view check so express mode is cleared even without a view; the
            // isExpress setter itself returns early in that case.
            isExpress = false
            if (view == null) return
            requireView().findViewById<LocalizedTextView>(R.id.tvTitle)
                ?.text = if (field) {
                getStringForLayoutByKey("ios.pay_type_card")
            } else {
                getStringForLayoutByKey("ios.pay_type_promised")
            }
            // The first button carries the label of the mode it switches to, the opposite of the
            // title.
            requireView().findViewById<CardView>(R.id.btnAction1)
                ?.findViewById<LocalizedTextView>(R.id.tvText1)?.text = if (field) {
                getStringForLayoutByKey("ios.pay_type_promised")
            } else {
                getStringForLayoutByKey("ios.pay_type_card")
            }
            requireView().findViewById<CardView>(R.id.btnAction2)
                ?.findViewById<LocalizedTextView>(R.id.tvText2)?.text =
                getStringForLayoutByKey("ios.pay_type_express")
            // A missing config or contract limit gives 0.0, and then any positive sum fails
            // isInputSumValid.
            maxSum = if (field) {
                localData.getConfigAssistMaxPayment()?.toDouble() ?: 0.0
            } else {
                contract?.maxPromisedPaymentAmount?.toDouble() ?: 0.0
            }
            // Promised mode clears the field. Card mode writes the remembered sum, so 0f becomes
            // the text 0.0. The non-short-circuit and evaluates both sides.
            if ((requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)?.text.toString().isNotEmpty()) and !isBank) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)
                    ?.setText("")
            } else if (field) {
                requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)
                    ?.setText(sumToInput.toString())
            }
            // Re-validating after setText can show the over-limit toast when the restored sum
            // exceeds the new limit.
            isPaymentEnabled = isInputSumValid()

            // Runs after the visibility reset from clearing express. In promised mode with an open
            // promise, the input and pay button stay hidden and the blocked panel stays shown.
            if (!field and !isPromisePaymentValid) {
                requireView().findViewById<LocalizedTextView>(R.id.btnPay)?.setVisible(false)
                requireView().findViewById<LinearLayout>(R.id.layoutInputSum)
                    ?.setVisible(false)
                requireView().findViewById<LinearLayout>(R.id.layoutPPDisabled)
                    ?.setVisible(true)
            }
        }

    /**
     * False while getPromiseDetails has found an open promise; only the isBank setter reads it.
     */
    private var isPromisePaymentValid = true

    /**
     * Upper bound for isInputSumValid. Each assignment also rewrites the visible limit text as the
     * localized title plus the formatted value.
     */
    var maxSum: Double = 20.0
        set(value) {
            field = value
            val sumLimit =
                getStringForLayoutByKey("ios.pay_promised_sum_title") + getString(
                    R.string.payment_sum_limit,
                    field
                )
            view?.findViewById<TextView>(R.id.tvSumLimit)?.text = sumLimit
        }

    /**
     * On, the PIN inputs replace the sum input; off, the sum input returns. Either way the
     * blocked-promise panel is hidden, the pay button is shown and the swap buttons are recomputed
     * from the contract flags.
     */
    private var isExpress: Boolean = false
        set(value) {
            field = value
            if (view == null) return

            // In express mode the buttons offer promised and card; labels for the other modes come
            // from the isBank setter.
            if (field) {
                requireView().findViewById<LocalizedTextView>(R.id.tvTitle)
                    ?.text = getStringForLayoutByKey("ios.pay_type_express")
                requireView().findViewById<CardView>(R.id.btnAction1)
                    ?.findViewById<LocalizedTextView>(R.id.tvText1)?.text =
                    getStringForLayoutByKey("ios.pay_type_promised")
                requireView().findViewById<CardView>(R.id.btnAction2)
                    ?.findViewById<LocalizedTextView>(R.id.tvText2)?.text =
                    getStringForLayoutByKey("ios.pay_type_card")
            }
            requireView().findViewById<LinearLayout>(R.id.layoutInputSum)
                ?.setGone(isExpress)
            requireView().findViewById<LinearLayout>(R.id.layoutInputPins)
                ?.setGone(!isExpress)
            requireView().findViewById<LinearLayout>(R.id.layoutPPDisabled)
                ?.setGone(true)
            if (isExpress) {
                isPaymentEnabled = isPinsValid(pin1, pin2)
            }
            requireView().findViewById<LocalizedTextView>(R.id.btnPay)?.setVisible(true)
            requireView().findViewById<LinearLayout>(R.id.layoutOtherActions)
                ?.setVisible(isOtherActionsEnabled && (isPromisedPaymentEnabled || isExpressPaymentEnabled))
            requireView().findViewById<CardView>(R.id.btnAction1)
                ?.setVisible(isPromisedPaymentEnabled)
            requireView().findViewById<CardView>(R.id.btnAction2)
                ?.setVisible(isExpressPaymentEnabled)
        }

    /**
     * Reads come from the pay button itself, so without a view this is false and the backing field
     * is never read. Writes also dim the button to 0.3 alpha when disabled.
     */
    private var isPaymentEnabled: Boolean = false
        get() = view?.findViewById<LocalizedTextView>(R.id.btnPay)?.isEnabled ?: false
        set(value) {
            field = value
            view?.findViewById<LocalizedTextView>(R.id.btnPay)?.also { btnPay ->
                btnPay.isEnabled = value
                btnPay.alpha = if (value) 1.0f else 0.3f
            }
        }

    /**
     * Re-running the isBank setter applies or lifts the block on promised mode. It is skipped in
     * express mode because that setter would leave express.
     */
    private fun setPromisePaymentValid(value: Boolean) {
        isPromisePaymentValid = value
        if (!isExpress) {
            isBank = isBank
        }
    }


    /**
     * Both read the contract with !!, so they throw when no contract is set.
     */
    private val isPromisedPaymentEnabled: Boolean get() = contract!!.isCanApplyPromisedPayment
    private val isExpressPaymentEnabled: Boolean get() = contract!!.isCanApplyExpressPayment

    /**
     * Express wins over the isBank flag, which only matters while express is off.
     */
    private fun onPaymentAction() {
        if (isExpress) {
            expressPayment()
        } else {
            if (isBank) {
                bankCardPayment()
            } else {
                promisedPayment()
            }
        }
    }

    /**
     * Dots are stripped before use, so 1234.5678 yields 12345678, which passes the 8-character
     * check.
     */
    val pin1: String
        get() = requireView().findViewById<LocalizedTextInputEditText>(R.id.inputPin1)?.text.toString().replace(".", "")

    val pin2: String
        get() = requireView().findViewById<LocalizedTextInputEditText>(R.id.inputPin2)?.text.toString().replace(".", "")

    /**
     * Sends both PINs for the contract. Success closes the progress dialog and shows the approval
     * dialog without reloading promise details.
     */
    private fun expressPayment() {
        if (!isPinsValid(pin1, pin2)) return

        Utils.hideKeyboard(requireActivity())
        enqueue(client.expressPayment(contract?.id, CardExpressPaymentRequest(pin1, pin2)),
            object : RestFactory.CallbackResponse<ResponseBody>() {
                override fun result(data: ResponseBody) {
                    cancelProgressDialog()
                    showFinishDialog()
                }
            })
    }

    /**
     * After the approval dialog returns, this optionally reloads promise details so a new promise
     * blocks promised mode. It then flags the session as having paid and lets Utils decide whether
     * to ask for an app rating.
     */
    private fun showFinishDialog(needUpdateStatusPayPromised: Boolean = false) {
        InfoFragmentDialog
            .newInstance(getStringForLayoutByKey("request_approved"), null, false)
            .show(fragmentManager)
            .setOnResultListener(object :
                BaseFragmentDialog.ResultListener<Any> {
                override fun onResult(o: Any?) {
                    if (needUpdateStatusPayPromised) {
                        getPromiseDetails()
                    }
                    localData.wasSessionPaymentBack = true
                    fragmentManager?.apply {
                        Utils.checkSessionForRateApp(contractDetailsActivity, this)
                    }
                }
            })
    }

    /**
     * The sum is sent as typed. The texts 0, 0. and 0.0 get the correct-data error; other values
     * below 0.1, such as 0.05 or 0.00, get the minimum-payment error.
     */
    private fun bankCardPayment() {
        if (!isInputSumValid()) return

        val sumText: String =
            requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)?.text.toString()
        val cardPayment = CardPayment(sumText, "raw", "1")
        if ((sumText == "0") or (sumText == "0.") or (sumText == "0.0")) {
            showSnackbar(getStringForLayoutByKey("mobile.err_correct_data"))
        } else if (sumText.toFloat() < 0.1f) {
            showSnackbar(getStringForLayoutByKey("mobile.err_min_pay"))
        } else {
            enqueue(client.paymentCard(contract?.id, cardPayment),
                object : RestFactory.CallbackResponse<EventPaymentCardResponse>() {
                    override fun result(data: EventPaymentCardResponse) {
                        // A successful order response closes the progress dialog and starts the
                        // SDK with that order; otherwise only an error snackbar appears.
                        if (data.isSuccess) {
                            cancelProgressDialog()
                            preparePayment(data)
                        } else {
                            showSnackbar(localData.getStringForLayoutByKey("assist_pay_error"))
                        }
                    }
                })
        }
    }

    /**
     * Copies the server-prepared order, signature included, into the SDK payment data, with
     * currency BYN. The language is English only when the localization is en. The engine URL comes
     * from the server name in the response. The listener is set before payWeb, so results reach
     * onFinished or a failure callback. Nothing starts while the fragment has no activity, and
     * start errors are only printed.
     */
    private fun preparePayment(paymentCardResponse: EventPaymentCardResponse) {
        val data: CardPaymentData = paymentCardResponse.data
        val paymentData = AssistPaymentData()
        paymentData.email = data.email
        paymentData.merchantId = data.merchantID
        paymentData.orderNumber = data.orderNumber
        paymentData.orderAmount = data.orderAmount
        paymentData.orderCurrency = AssistPaymentData.Currency.BYN
        paymentData.mobilePhone = data.mobilePhone
        paymentData.customerNumber = data.customerNumber
        paymentData.lastname = data.lastname
        paymentData.firstname = data.firstname
        paymentData.middlename = data.middlename
        paymentData.language = if (localData.getLocalization().equals("en", ignoreCase = true)) {
            AssistPaymentData.Lang.EN
        } else AssistPaymentData.Lang.RU
        paymentData.signature = data.signature
        paymentData.orderComment = data.orderComment
        activity?.apply {
            try {
                val engine = AssistSDK.getCustomerPayEngine(this)
                engine.serverURL = "https://" + paymentCardResponse.server
                engine.setEngineListener(this@TypesPaymentFragment)
                engine.payWeb(this, paymentData, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun promisedPayment() {
        if (!isInputSumValid()) return

        // The keyboard is hidden before validation, so it also closes when the zero check rejects
        // the sum.
        Utils.hideKeyboard(contractDetailsActivity)
        // Any text that parses to zero is rejected here. Other sums are sent as typed.
        if (requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)
                ?.text.toString().toDouble() == 0.0
        ) {
            showSnackbar(getStringForLayoutByKey("mobile.err_correct_data"))
        } else {
            // On success the approval dialog reloads promise details afterwards, which blocks
            // further promised payments while the new one is open.
            enqueue(client.registerPromisePayment(
                contract?.id,
                PromisePaymentRequest(requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)
                    ?.text.toString())
            ), object : RestFactory.CallbackResponse<ResponseBody>() {
                override fun result(data: ResponseBody) {
                    cancelProgressDialog()
                    showFinishDialog(true)
                }
            })
        }
    }

    /**
     * Looks for the first open promise. If one is found, promised mode is blocked and its date and
     * amount are shown; if none is found, the block is lifted. An empty list therefore re-enables
     * promised payment.
     */
    private fun getPromiseDetails() {
        enqueue(client.promisePaymentsDetails(contract?.id),
            object : RestFactory.CallbackResponse<ArrayList<PromisePayDetail>>() {
                override fun result(data: ArrayList<PromisePayDetail>) {
                    try {
                        cancelDialog()
                        if (data == null) return
                        for (detail in data) {
                            // The first match wins. The early return skips the
                            // setPromisePaymentValid(true) call after the loop.
                            if (detail.status.equals(FAILED, true) || detail.status.equals(ACTIVED, true)) {
                                requireView().findViewById<LinearLayout>(R.id.layoutPPDisabled).setBackgroundResource(R.drawable.bg_border_debt)
                                setPromisePaymentValid(false)
                                // Shows createdAt, then a dash, then the amount formatted through
                                // the sum_byn resource.
                                val text: String = detail.createdAt + " - " + getString(R.string.sum_byn, detail.amount)
                                requireView().findViewById<TextView>(R.id.tvDateAndTime)
                                    ?.setText(text)
                                return
                            }
                        }
                        setPromisePaymentValid(true)
                    } catch (e: Exception) {
                        e.message
                    }
                }
            })
    }

    private fun isInputSumValid(): Boolean {
        val editText = requireView().findViewById<LocalizedTextInputEditText>(R.id.inputSum)
        val enteredSum = editText.text
        return when {
            enteredSum.isNullOrEmpty() -> {
                false
            }
            enteredSum.toString().startsWith(".") -> {
                editText.setText("0.")
                editText.placeCursorToEnd()
                false
            }
            enteredSum.toString().toDouble() > maxSum -> {
                showToastMessage(getStringForLayoutByKey("mobile.input_sum_limit") + " " +
                        getString(R.string.input_sum_limit, maxSum))
                false
            }
            else -> {
                true
            }
        }
    }

    private fun isPinsValid(pin1: String, pin2: String): Boolean {
        // Both PINs must be exactly 8 characters after dot removal; their content is not checked.
        return pin1.length == 8 && pin2.length == 8
    }

    /**
     * Each part has its own try, so the details screen still opens if finishing or the snackbar
     * throws. Any reporting activity other than ContractDetailsActivity is finished. The order
     * state is shown unless it is the unknown value. The details screen gets the service, contract
     * id, order number and a login: the first application's btkLogin when applications is
     * non-empty, else the contract login.
     */
    override fun onFinished(activity: Activity, assistTransaction: AssistTransaction) {
        try {
            if (activity !is ContractDetailsActivity) {
                activity.finish()
            }
            if (!UNKNOWN_RU.equals(assistTransaction.result.orderState.toText(), true) &&
                !UNKNOWN_EN.equals(assistTransaction.result.orderState.toText(), true)
            ) {
                showSnackbar(assistTransaction.result.orderState.toText())
            }
        } catch (e: Exception) {
            e.message
        }
        try {
            startActivity(
                Intent(this.context, PaymentCardDetailsActivity::class.java)
                    .putExtra("service", contract?.btkId)
                    .putExtra("contract_id", contract?.id)
                    .putExtra("order_number", assistTransaction.orderNumber)
                    .putExtra("app",
                        if (!applications.isNullOrEmpty()) {
                            applications?.get(0)?.btkLogin
                        } else {
                            contract?.login
                        }
                    )
            )
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Finishes the reporting activity when it is not this fragment's host. It then shows the order
     * state only when the state is non-empty and not the unknown value.
     */
    override fun onCanceled(activity: Activity, assistTransaction: AssistTransaction) {
        if(this.activity != activity) {
            activity.finish()
        }
        if (TextUtils.isEmpty(assistTransaction.result.orderState.toText())) {
            return
        }
        if ((UNKNOWN_RU.equals(assistTransaction.result.orderState.toText(), true)) or
            (UNKNOWN_EN.equals(assistTransaction.result.orderState.toText(), true))
        ) {
            return
        }
        showSnackbar(assistTransaction.result.orderState.toText())
    }

    /**
     * Empty info shows nothing, and the unknown value is replaced by a localized generic error.
     * The foreign activity is finished after the message, while onNetworkError finishes it first.
     */
    override fun onFailure(activity: Activity, info: String) {
        if (!TextUtils.isEmpty(info)) {
            if ((UNKNOWN_EN.equals(info, true)) or
                (UNKNOWN_RU.equals(info, true))
            ) {
                showSnackbar(getStringForLayoutByKey("assist_unknown_error"))
            } else {
                showSnackbar(info)
            }
        }
        if(this.activity != activity) {
            activity.finish()
        }
    }

    /**
     * Applies the same message rules as onFailure: empty text is ignored and the unknown value
     * becomes the localized generic error.
     */
    override fun onNetworkError(activity: Activity, error: String) {
        if(this.activity != activity) {
            activity.finish()
        }
        if (TextUtils.isEmpty(error)) return
        if ((UNKNOWN_EN.equals(error, true)) or
            (UNKNOWN_RU.equals(error, true))
        ) {
            showSnackbar(getStringForLayoutByKey("assist_unknown_error"))
        } else {
            showSnackbar(error)
        }
    }

    /**
     * The guard is needed because EventBus throws when a subscriber registers twice. It pairs with
     * unregister in onStop, so events arrive only while the fragment is started. The account item
     * in the navigation view is also highlighted.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        baseActivity.navigationView.setCheckedItem(R.id.account)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky, so the last UpdateEventContract posted before registration is also delivered at
     * onStart, and the main-thread mode allows view updates. Promise details reload only when the
     * event id matches the contract id ignoring case; a null event id throws.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateEventContract) {
        if ((contract?.id.equals(event.id!!, true))) {
            getPromiseDetails()
        }
    }
}
