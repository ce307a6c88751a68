/*
 * Keeps one Pusher websocket connection for the signed-in user and turns its pushes into EventBus
 * events. onConnect builds the options, authorizes private channels against the backend with the
 * stored bearer token, connects, and subscribes to a token channel and a user channel;
 * onDisconnect closes the connection. Both subscriptions use this object as listener, so every
 * push goes through onEvent into handleIncomingMessages, which parses the JSON, picks a branch by
 * data.type and posts a typed event, some of them sticky. The pusher, channel fields and instance
 * are state shared between these calls.
 */
package by.pribevia.mybeltelecom.fcm

import android.util.ArrayMap
import by.pribevia.mybeltelecom.App
import by.pribevia.mybeltelecom.BuildConfig
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.data.eventbus.AddContractByPhoneEvent
import by.pribevia.mybeltelecom.data.eventbus.AddContractEvent
import by.pribevia.mybeltelecom.data.eventbus.AddRemoveOptions
import by.pribevia.mybeltelecom.data.eventbus.AppOptionsEvent
import by.pribevia.mybeltelecom.data.eventbus.BillPhoneDetailsEvent
import by.pribevia.mybeltelecom.data.eventbus.ChatMessageEvent
import by.pribevia.mybeltelecom.data.eventbus.CloseChatEvent
import by.pribevia.mybeltelecom.data.eventbus.DeleteContractEvent
import by.pribevia.mybeltelecom.data.eventbus.EventAssistPayment
import by.pribevia.mybeltelecom.data.eventbus.EventChangeTariff
import by.pribevia.mybeltelecom.data.eventbus.EventEmailConfirmed
import by.pribevia.mybeltelecom.data.eventbus.NotificationEvent
import by.pribevia.mybeltelecom.data.eventbus.PaymentHistoryEventSync
import by.pribevia.mybeltelecom.data.eventbus.StatisticsEvent
import by.pribevia.mybeltelecom.data.eventbus.UpdateEventContract
import by.pribevia.mybeltelecom.rest.ErrorContract
import by.pribevia.mybeltelecom.rest.NetworkConstants
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.BillPhoneDetails
import by.pribevia.mybeltelecom.rest.models.PaymentDataPush
import by.pribevia.mybeltelecom.rest.models.response.EventPaymentCardResponse
import by.pribevia.mybeltelecom.rest.models.response.UpdateBalanceModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

object PusherSocket : PrivateChannelEventListener {
    /**
     * Event names the two channels are bound to; only pushes carrying these names reach onEvent.
     * The doubled backslashes are Kotlin escapes, so the real name is App\Events\TokenPush.
     */
    const val TOKEN_PUSH = "App\\Events\\TokenPush"
    const val USER_PUSH = "App\\Events\\UserPush"
    private val TAG: String = PusherSocket::class.java.simpleName
    /**
     * Set by onConnect even when it returns early without a token, and cleared only by
     * onDisconnect.
     */
    var instance: PusherSocket? = null
    private var pusher: Pusher? = null
    private var channel: PrivateChannel? = null
    private var channelUser: PrivateChannel? = null
    /**
     * Used for every payload parsed below, so date fields in those models must arrive in the
     * pattern yyyy-MM-dd HH:mm:ss.
     */
    val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

    fun onConnect() {
        instance = this
        // Without a stored token there is nothing to authorize the channels with, so no connection
        // is made.
        if (UserStorage.getInstance()?.token.isNullOrEmpty()) {
            return
        }
        try {

            // BuildConfig.SOCKET_ENCRYPTED selects which URL form CustomPusherOptions.buildUrl
            // produces.
            val options: PusherOptions = CustomPusherOptions(BuildConfig.SOCKET_ENCRYPTED)
            options.buildUrl("key")
            options.setHost(NetworkConstants.socketUrl)
            // socketPort is a string; a non-numeric value throws NumberFormatException, which the
            // catch below swallows, so nothing connects.
            options.setWsPort(NetworkConstants.socketPort.toInt())
            // Private channels are authorized by an HTTP request to this backend endpoint, and it
            // carries the Authorization header set below.
            val authorizationPush = NetworkConstants.baseUrl + "broadcasting/auth/pusher"
            var authorizer = HttpAuthorizer(authorizationPush)
            // Header value is RestFactory.BEARER followed by the stored token.
            val token: String = RestFactory.BEARER + UserStorage.getInstance()?.token
            val map: ArrayMap<String, String> = ArrayMap()
            map.put(RestFactory.AUTHORIZATION, token)
            authorizer.setHeaders(map)
            options.setAuthorizer(authorizer)
            pusher = Pusher("key", options)
            // ConnectionState.ALL registers for every state change, but both callbacks are empty,
            // so connection states and errors have no effect here.
            pusher?.connect(object : ConnectionEventListener {
                override fun onConnectionStateChange(change: ConnectionStateChange) {
                }

                override fun onError(message: String?, code: String?, e: Exception?) {
                }

            }, ConnectionState.ALL)
            // The private- prefix makes Pusher send the subscription through the authorizer. One
            // channel is keyed by the token and one by the user id; a missing user id gives the
            // literal name private-user.null.
            val namePrivateChannel = "private-token.${UserStorage.getInstance()?.token}"
            val nameUserPrivateChannel = "private-user.${UserStorage.getInstance()?.userData?.id}"
            // Both subscriptions pass this object as listener, so pushes from either channel end
            // up in handleIncomingMessages.
            channel = pusher?.subscribePrivate(namePrivateChannel, this, TOKEN_PUSH)
            channelUser = pusher?.subscribePrivate(nameUserPrivateChannel, this, USER_PUSH)

        } catch (e: Exception) {
            e.message
        }
    }

    fun onDisconnect() {
        // Only the connection is closed. The channel fields keep their old references until the
        // next onConnect replaces them.
        pusher?.disconnect()
        instance = null
    }

    override fun onEvent(event: PusherEvent?) {
        // Null events are dropped.
        event?.let {
            handleIncomingMessages(it)
        }
    }

    /**
     * Authentication failures and subscription confirmations produce no event.
     */
    override fun onAuthenticationFailure(message: String?, e: Exception?) {

    }

    override fun onSubscriptionSucceeded(channelName: String?) {
    }

    // Dispatches incoming push events to EventBus by their data type
    private val handleIncomingMessages: (PusherEvent) -> Unit = { args ->
        try {
            // Expected shape: {"subject":…, "message":…, "data":{"type":…, …}}. All four are read
            // up front, so a push missing any of them throws here and is dropped by the outer
            // catch.
            val packet: String = args.data
            val jsonObjectBase = JSONObject(packet)
            val jsonObjectData = jsonObjectBase.getJSONObject("data")
            val type = jsonObjectData.getString(TYPE)
            val subject = jsonObjectBase.getString("subject")
            val message = jsonObjectBase.getString("message")
            // Branches are tried in order and the first match wins; a type matching none is
            // ignored.
            if (TYPE_UPDATE.equals(type, true)) {
                val contractData = jsonObjectData.getString("contract")
                val updateContract = gson.fromJson(contractData, UpdateEventContract::class.java)
                try {
                    // getString throws when "error" is absent rather than returning null, so that
                    // case lands in the catch, which still posts the contract without an error.
                    if (jsonObjectData.getString("error") != null) {
                        updateContract.error = gson.fromJson(jsonObjectData.getString("error"), ErrorContract::class.java)
                    }
                    // Sticky posts keep the latest event, so a subscriber that registers later
                    // still receives it.
                    EventBus.getDefault().postSticky(updateContract)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EventBus.getDefault().postSticky(updateContract)
                }
            } else if (TYPE_UPDATE_BALANCE.equals(type, true)) {
                val contractData = jsonObjectData.getString("contract")
                // A contract value of JSON null comes back as the text "null", which Gson turns
                // into null, so nothing is posted.
                val contractModel = gson.fromJson(contractData, UpdateBalanceModel::class.java)
                if (contractModel != null) {
                    try {
                        EventBus.getDefault().postSticky(contractModel)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (TYPE_ADD_CONTRACT.equals(type, true)) {
                val contractData = jsonObjectData.getString("contract")
                val contractModel = gson.fromJson(contractData, AddContractEvent::class.java)
                try {
                    // Status "Error" or "error" marks the event as failed. Subject and message are
                    // attached only when UserStorage can be obtained.
                    val isError: Boolean = ERROR.equals(jsonObjectData.getString(STATUS), true)
                    contractModel.isError = isError
                    if (contractModel.isError && UserStorage.getInstance(App.instance) != null) {
                        contractModel.subjectError = subject
                        contractModel.messageError = message
                        // The event is posted only if a subscriber for AddContractEvent is
                        // registered at this moment; otherwise it is dropped, not stored.
                        if (EventBus.getDefault().hasSubscriberForEvent(contractModel.javaClass)) {
                            EventBus.getDefault().postSticky(contractModel)
                        }
                    } else {
                        if (EventBus.getDefault().hasSubscriberForEvent(contractModel.javaClass)) {
                            EventBus.getDefault().postSticky(contractModel)
                        }
                    }

                } catch (e: Exception) {
                    e.message
                    // Reached when reading status or posting throws. An event flagged as error
                    // with storage present goes out as a plain, non-sticky post without the
                    // subscriber check.
                    if (contractModel.isError && UserStorage.getInstance(App.instance) != null) {
                        EventBus.getDefault().post(contractModel)
                    } else {
                        if (EventBus.getDefault().hasSubscriberForEvent(contractModel.javaClass)) {
                            EventBus.getDefault().postSticky(contractModel)
                        }
                    }
                }
            } else if (TYPE_PROCEEDED_PAYMENTS.equals(type, true)) {
                // Exact comparison, so "Success" posts nothing. The event carries nothing from the
                // payload.
                if (jsonObjectData.getString(STATUS) == SUCCESS) {
                    val tonnageEvent = PaymentHistoryEventSync()
                    EventBus.getDefault().post(tonnageEvent)
                }
            } else if (TYPE_ADD_CONTRACT_BY_PHONE.equals(type, true)) {
                // At most one flag is true: "voice-code-sent" sets isVoice, "error" sets isError,
                // "no-manageable-contracts" sets isMore, and any other status leaves all three
                // false.
                val isVoice = VOICE_CODE_SENT.equals(jsonObjectData.getString(STATUS), true)
                val isError: Boolean = ERROR.equals(jsonObjectData.getString(STATUS), true)
                val isMore = NO_MANAGEABLE_CONTRACTS.equals(jsonObjectData.getString(STATUS), true)
                val rid = jsonObjectData.getString(RID)
                val contract = AddContractByPhoneEvent(rid, isVoice, isError, isMore)
                EventBus.getDefault().post(contract)
            } else if (TYPE_CHANGE_APPLICATION_TARIFF.equals(type, true)) {
                if (jsonObjectData.getString(STATUS) == SUCCESS) {
                    val eventChangeTariff = EventChangeTariff()
                    EventBus.getDefault().post(eventChangeTariff)
                }
            } else if (TYPE_ADD_SERVICE.equals(type, true) || TYPE_REMOVE_SERVICE.equals(type, true) || TYPE_UNBLOCK_SERVICE.equals(type, true)) {
                // All three service types produce the same AddRemoveOptions event. Both ids are
                // required; a missing one throws and drops the push.
                val applicationId = jsonObjectData.getString(APPLICATION_ID)
                val contractId = jsonObjectData.getString(CONTRACT_ID)
                val isError: Boolean = SUCCESS.equals(jsonObjectData.getString(STATUS), true)
                val roamingEvent = AddRemoveOptions(applicationId, contractId, isError)
                EventBus.getDefault().postSticky(roamingEvent)
            } else if (TYPE_GET_APP_OPTIONS.equals(type, true)) {
                val contractApplicationId = jsonObjectData.getString(CONTRACT_APPLICATION_ID)
                // The value under available_services_key is passed on as a raw string, unparsed.
                val appServices: String = jsonObjectData.getString(AVAILABLE_SERVICES_KEY)
                val event = AppOptionsEvent(contractApplicationId, appServices)
                event.appId
                event.contractApplicationId
                EventBus.getDefault().post(event)
            } else if (TYPE_PAYMENT_CARD.equals(type, true)) {
                // transaction_details holds a JSON string that Gson parses into PaymentDataPush,
                // posted sticky.
                val order = gson.fromJson(jsonObjectData.getString(TRANSACTION_DETAILS), PaymentDataPush::class.java)
                EventBus.getDefault().postSticky(order)
            } else if (TYPE_BILL_DETAILS_PHONE.equals(type, true)) {
                // The TypeToken keeps the generic element type, so Gson builds BillPhoneDetails
                // items instead of plain maps.
                var list: ArrayList<BillPhoneDetails> = gson.fromJson(jsonObjectData.getString(SERVICES), object : TypeToken<ArrayList<BillPhoneDetails>>() {}.type)
                val issueDate: String = jsonObjectData.getString("issue_date")
                val event = BillPhoneDetailsEvent(list, issueDate)
                EventBus.getDefault().post(event)
            } else if (TYPE_PLACE_ASSIST_ORDER.equals(type, true)) {
                // The nested data is parsed before status is checked, so a push missing it is
                // dropped even when its status is error.
                val contractModel = gson.fromJson(jsonObjectData.getString(DATA), EventPaymentCardResponse::class.java)
                val isError: Boolean = ERROR.equals(jsonObjectData.getString(STATUS), true)
                val event: EventAssistPayment
                // On error the event carries only the flag, and the parsed model is not used.
                if (!isError) {
                    event = EventAssistPayment(null, contractModel.getData(), contractModel.getServer())
                    event.isError = isError
                } else event = EventAssistPayment(isError)
                EventBus.getDefault().post(event)
            } else if (TYPE_EMAIL_CONFIRMED.equals(type, true)) {
                // The push carries no payload of its own; the event holds only the type name.
                val emailConfirmed = EventEmailConfirmed(TYPE_EMAIL_CONFIRMED)
                EventBus.getDefault().postSticky(emailConfirmed)
            } else if (TYPE_DELETE_CONTRACT.equals(type, true)) {
                val contractId: String = jsonObjectData.getString(ID)
                val status: String = jsonObjectData.getString(STATUS)
                // The raw status string is passed on for the subscriber to interpret.
                val contract = DeleteContractEvent(contractId, type, status)
                EventBus.getDefault().post(contract)
            } else if (TYPE_STATISTICS.equals(type, true)) {
                val initiator: String = jsonObjectData.getString("initiator")
                val status: String = jsonObjectData.getString(STATUS)
                // Reads the same key as the outer type, shadowing it with the same value.
                val type: String = jsonObjectData.getString(TYPE)
                val usageDetailsKey: String = jsonObjectData.getString("usage_details_key")
                val contract = StatisticsEvent(initiator, status, type, usageDetailsKey)
                EventBus.getDefault().post(contract)
            } else if (TYPE_TICKET_MESSAGE.equals(type, true)) {
               // Two events are posted: the parsed chat message first, then a notification built
               // from the push subject and that message's text.
               if (jsonObjectData.getString(STATUS) == SUCCESS) {
                   val message = gson.fromJson(jsonObjectData.getString(INSTANCE), ChatMessageEvent::class.java)
                   EventBus.getDefault().post(message)
                   val m = message.getMessage()
                   val offerEvent = NotificationEvent(subject, m)
                   val s = jsonObjectData.getString(INSTANCE)
                   // The notification keeps the raw instance JSON and the type as received,
                   // including its original casing.
                   offerEvent.instance = s
                   offerEvent.type = type
                   EventBus.getDefault().post(offerEvent)
               }
            } else if (TYPE_TICKET.equals(type, true)) {
                if (jsonObjectData.getString(STATUS) == SUCCESS) {
                    // The instance JSON is parsed into the close-chat event.
                    val event = gson.fromJson(jsonObjectData.getString(INSTANCE), CloseChatEvent::class.java)
                    EventBus.getDefault().post(event)
                }
            }
        } catch (e: Exception) {
            // Any parse or key failure in any branch ends here, and the push is dropped silently.
            e.message
        }
    }

}
