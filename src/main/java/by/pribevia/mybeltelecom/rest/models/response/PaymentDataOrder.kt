/*
 * Order part of a payment response, wrapping nullable PaymentDataPush details.
 */
package by.pribevia.mybeltelecom.rest.models.response

import by.pribevia.mybeltelecom.rest.models.PaymentDataPush

data class PaymentDataOrder(
    val details: PaymentDataPush?
)
