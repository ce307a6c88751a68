/*
 * Shared compile-time constants: string values used as keys and tags, and integer codes that pick
 * a screen, step or mode. The values are inlined where used, so only their text or number matters
 * at runtime, and changing one alters every key or code built from it.
 */
package by.pribevia.mybeltelecom.utils.extentions

const val TYPE_PAYMENT_ID = "TYPE_PAYMENT_ID"
const val TYPE_PAYMENT_NAME = "TYPE_PAYMENT_NAME"
const val TYPE_PAYMENT_NUMBER = "TYPE_PAYMENT_NUMBER"
const val TYPE_CHAT_ID = "TYPE_CHAT_ID"
const val HEADER_HEIGHT = 440
const val MONTH_INTENT = "MONTH_INTENT"
const val STAT_OBJ_INTENT = "STAT_OBJ_INTENT"
const val APPLICATION_TICKET_INTENT = "ApplicationTicketIntent"
const val WIDGET_SETTINGS = "WIDGET_SETTINGS"
/**
 * The trailing dot lets this be joined with another name to form a dotted key.
 */
const val NEWS_DOT = "news."
const val TOKEN_FROM_BTK = "TOKEN_FROM_BTK"
const val TOKEN_FROM_CCTV = "TOKEN_FROM_CCTV"
const val TOKEN_FROM_BTK_FCM = "TOKEN_FROM_BTK_FCM"
const val ID_CONTRACT_FROM_BTK = "ID_CONTRACT_FROM_BTK"

/**
 * The three statistic codes, 2001 to 2003, are distinct, so one when can tell them apart.
 */
const val STATISTIC_CONTRACT = 2001
const val STATISTIC_PERIOD = 2002
const val STATISTIC_PERIOD_AND_CONTRACT = 2003

const val EXTRA_RATE = "EXTRA_RATE"

const val REST_302 = "REST_302"

const val FORGOT_PWD_CODE = 1

const val EXTRA_CHANGE_LANG = "EXTRA_CHANGE_LANG"
const val TREE_SESSION_NEED_TO_FIRST_SHOW_RATE = 3

const val SHOW_2FA = "SHOW_2FA"

/**
 * Together with FORGOT_PWD_CODE and the TWO_FA codes these give 0, 1, 4, 5, 6, 7 and 8, all
 * distinct.
 */
const val CHECK_CODE = 0
const val CHANGE_PWD = 4

const val ID_CONTRACT_FROM_CCTV = "ID_CONTRACT_FROM_CCTV"
const val ARG_STAT_IS_TELEPHONY = "ARG_STAT_IS_TELEPHONY"
const val ARG_STAT_MONTH_NAME = "ARG_STAT_MONTH_NAME"

const val ARG_STAT_PAGE1_DATA = "ARG_STAT_PAGE1_DATA"
const val ARG_STAT_PAGE1_PERIOD = "ARG_STAT_PAGE1_PERIOD"
const val ARG_STAT_RESULT_LINE = "ARG_STAT_RESULT_LINE"

const val ARG_STAT_ITEM_CONTRACT = "ARG_STAT_ITEM_CONTRACT"

const val TWO_FA = 5
const val TWO_FA_ENABLE = 6
const val TWO_FA_DISABLE_EMAIL = 7
const val TWO_FA_DISABLE_SMS = 8

const val STOCK_SHOW = "STOCK_SHOW"

const val UI_TRANSITION = "ui_transition"

const val REPEAT_PAY = "repeat_pay"

const val INFO = "INFO"
const val PAY = "icon_pay"
const val BILL = "BILL"

const val GUEST = "guest"

const val VERSION_SUPPORT = 2

const val SERVICE = "service"
const val TICKET = "ticket"
const val CONTRACT = "contract"
const val SMART_ZALA = "smart_zala"
const val APP = "app"
const val VIRTUAL_NUMBER = "virtual_number"
const val REPEAT_PAY_DATA = "repeat_pay_data"
const val FREE_WIFI = "free_wifi"
