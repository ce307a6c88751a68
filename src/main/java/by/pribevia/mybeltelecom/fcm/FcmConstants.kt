/*
 * Holds the string constants shared by the socket push code: two socket base addresses, the event
 * type names that a push's data.type is matched against, and the JSON keys and status values read
 * from push payloads.
 */
package by.pribevia.mybeltelecom.fcm

const val PATH_SOCKET = "https://ws.operator.example"

const val PATH_SOCKET_TEST = "https://testws.operator.example"

/**
 * Key of the event type inside a push's data object. PusherSocket also reads it a second time for
 * statistics events.
 */
const val TYPE = "type"

/**
 * Each TYPE_ value below is compared to data.type ignoring case, so "updatebalance" still selects
 * the balance branch.
 */
const val TYPE_ADD_SERVICE = "AddService"
const val TYPE_ADD_CONTRACT = "AddContractByLogin"
const val TYPE_REMOVE_SERVICE = "RemoveService"
const val TYPE_UPDATE_BALANCE = "UpdateBalance"
const val TYPE_PROCEEDED_PAYMENTS = "GetProceededPayments"
const val TYPE_ADD_CONTRACT_BY_PHONE = "AddContractByPhone"
const val TYPE_CHANGE_APPLICATION_TARIFF = "ChangeApplicationTariff"
const val TYPE_GET_APP_OPTIONS = "GetAcssServices"
const val TYPE_UPDATE = "UpdateContract"
const val TYPE_PAYMENT_CARD = "ProcessAssistOrder"
const val TYPE_BILL_DETAILS_PHONE = "R7CT"
const val TYPE_PLACE_ASSIST_ORDER = "PlaceAssistOrder"
const val TYPE_DELETE_CONTRACT = "DeleteContract"
const val TYPE_STATISTICS = "GetTraffic"
const val TYPE_EMAIL_CONFIRMED = "email_confirmed"
const val TYPE_TICKET_MESSAGE = "ticket_answers"
const val TYPE_TICKET = "tickets"
const val TYPE_UNBLOCK_SERVICE = "Unblock"
/**
 * STATUS is read from the data object. SUCCESS and ERROR are compared against it, in some branches
 * ignoring case and in others exactly.
 */
const val STATUS = "status"
const val SUCCESS = "success"
const val ERROR = "error"
const val DATA = "data"
const val NO_MANAGEABLE_CONTRACTS = "no-manageable-contracts"
const val VOICE_CODE_SENT = "voice-code-sent"
const val ID = "id"

const val APPLICATION_ID = "application_id"
const val CONTRACT_ID = "contract_id"

const val AVAILABLE_SERVICES = "available_services"
const val AVAILABLE_SERVICES_KEY = "available_services_key"

const val RID = "rid"
const val TRANSACTION_DETAILS = "transaction_details"
const val SERVICES = "services"

const val CONTRACT = "contract"
const val CONTRACT_APPLICATION_ID = "contract_application_id"
const val SUBSCRIBE = "subscribe"
const val PAYMENT = "payment"
const val NEWS = "news"
const val PROMO = "promo"
const val INSTANCE = "instance"
const val MAINTENANCE = "maintenance"
