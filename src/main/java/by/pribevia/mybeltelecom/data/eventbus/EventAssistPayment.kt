/*
 * Extends EventPaymentCardResponse with a nullable error flag, passing data and server straight to
 * the parent constructor. Because all three parameters default to null, an instance can be built
 * with no arguments at all.
 */
package by.pribevia.mybeltelecom.data.eventbus

import by.pribevia.mybeltelecom.rest.models.response.CardPaymentData
import by.pribevia.mybeltelecom.rest.models.response.EventPaymentCardResponse

class EventAssistPayment (var isError:Boolean? = null,
                           data: CardPaymentData?=null,
                           server: String? = null):EventPaymentCardResponse (data,server)
