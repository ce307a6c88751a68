/*
 * Shows the outcome of a bank card payment, filled either from a getPaymentDetails request or from
 * a sticky PaymentDataPush event that EventBus delivers on the main thread. onCreate reads the
 * intent extras, binds the views and asks for details only when an order number was passed.
 * onStart spins the icon until data arrives or four seconds pass. Both data paths go through
 * applyData, which records lastEvent, and once lastEvent is set onStart no longer starts the spin.
 * The event subscription lives from onResume to onPause.
 */
package by.pribevia.mybeltelecom.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.PaymentDataPush
import by.pribevia.mybeltelecom.rest.models.response.PaymentDataResponse

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PaymentCardDetailsActivity: BaseActivity() {

    /**
     * Defaults to an empty string so a missing extra makes bankCardPayment skip the request
     * instead of sending an empty id.
     */
    private var orderNumberIntentLine: String = ""
    private var contractId: String = ""

    private var status: TextView? = null
    private var orderNumber: TextView? = null
    private var numberService: TextView? = null
    private var service: TextView? = null
    private var amount : TextView? = null
    private var name : TextView? = null
    private var uid : TextView? = null
    private var authId : TextView? = null
    private var dateOperation : TextView? = null
    private var icon : View? = null
    private var btContinue : Button? = null
    private var animation: Animation? = null
    /**
     * Set by applyData on every delivery, from either the REST result or the push; onStart reads
     * it to decide whether the loading spin is still needed.
     */
    private var lastEvent: PaymentDataPush? = null
    private var serviceStr: String? = null
    private var appStr: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_card_details)
        initToolbar()
        initMenu()
        initViews()

        // serviceStr and appStr may stay null, and they are shown as they are on the service
        // labels.
        serviceStr = intent.getStringExtra("service")
        contractId = intent.getStringExtra("contract_id") ?: ""
        orderNumberIntentLine = intent.getStringExtra("order_number") ?: ""
        appStr = intent.getStringExtra("app")

        // This second call runs after the extras are read, so numberService and service now get
        // their values; it also finds the views again and replaces the click listener.
        initViews()

        title = getStringForLayoutByKey("ios.show_payment_title")

        // Returns without a request when no order number came in the intent, leaving the screen to
        // the push event.
        bankCardPayment(contractId, orderNumberIntentLine)
    }

    override fun onStart() {
        super.onStart()
        // Skips the spin when data was already applied, for example when the screen comes back to
        // the foreground.
        if (lastEvent == null)
        startAnimationForIcon()
    }

    override fun onResume() {
        super.onResume()
        // The check prevents a second registration when onResume runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this);
    }

    override fun initViews() {
        showToggleBackButtonAndHandle()
        changeBackButtonImage(R.drawable.icon_back)
        toolbar.setTitleTextColor(Color.BLACK)
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back)
        }
        status = this.findViewById(R.id.status)
        orderNumber = this.findViewById(R.id.orderNumber)
        numberService = this.findViewById(R.id.numberService)
        service = this.findViewById(R.id.service)
        amount = this.findViewById(R.id.amount)
        name = this.findViewById(R.id.name)
        uid = this.findViewById(R.id.uid)
        authId = this.findViewById(R.id.authId)
        dateOperation = this.findViewById(R.id.dateOperation)
        icon = this.findViewById(R.id.icon)
        btContinue = this.findViewById(R.id.btContinue)
        btContinue?.setOnClickListener {
            val startIntent = Intent(context, MainActivity::class.java)
            // The flags clear the current task, so MainActivity becomes the new root and back
            // cannot return to this screen.
            startIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startIntent.putExtra("EXTRA_RATE", "EXTRA_RATE")
            startActivity(startIntent)
        }
        numberService!!.text = serviceStr
        service!!.text = appStr

    }

    /**
     * With sticky = true, a push posted before this screen registered is still delivered on
     * registration; MAIN keeps the view updates on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PaymentDataPush) {
        applyData(event)
        stopAnimationForIcon()
        // Removing the sticky event stops it from being delivered again on the next registration,
        // such as after onPause and onResume.
        EventBus.getDefault().removeStickyEvent(event)
    }

    private fun bankCardPayment(contractCode: String, orderId: String) {
        if (orderNumberIntentLine.isEmpty()) return
        enqueue(client.getPaymentDetails(contractCode, orderId), object: RestFactory.CallbackResponse<PaymentDataResponse>() {
            override fun result(data: PaymentDataResponse) {
                // A null order or a null details value applies nothing, so the labels stay empty
                // and the icon stops only at the timeout.
                data.order?.details?.let {
                    applyData(it)
                }
            }
        })
    }

    private fun applyData(event: PaymentDataPush) {
        try {
            lastEvent = event
            status?.let {
                // Builds "<status label> : <status text>"; a null status passes an empty key to
                // getStringForBillStatus.
                it.text = "${getStringForBillData("status")} : ${getStringForBillStatus(event.status ?: "")}"
            }

            numberService?.text = serviceStr
            service?.text = appStr

            orderNumber?.text = event.ordernumber ?: ""
            uid?.text = event.billnumber ?: ""
            // The localized "rub" suffix is appended to the raw amount, so "12.50" gives "12.50"
            // plus the suffix, and a null amount shows only the suffix.
            amount?.text = (event.orderamount ?: "") + getStringForLayoutByKey("rub")
            name?.text = event.cardholder ?: ""
            authId?.text = event.approvalcode ?: ""
            dateOperation?.text = event.operationdate ?: ""
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    protected fun startAnimationForIcon() {
        animation = AnimationUtils.loadAnimation(context, R.anim.rotation)
        icon!!.startAnimation(animation)
        // Handler() is bound to the current thread's Looper, here the main one, and after 4000 ms
        // the spin stops even when no data has arrived.
        Handler().postDelayed({
            stopAnimationForIcon()
        }, 4000)

    }

    protected fun stopAnimationForIcon() {
        animation?.cancel()
        icon!!.clearAnimation()
    }

    override fun onDestroy() {
        super.onDestroy()
        hideToggleBackButton()
    }

    override fun openChatByPush(instance: String?) {

    }
 }
