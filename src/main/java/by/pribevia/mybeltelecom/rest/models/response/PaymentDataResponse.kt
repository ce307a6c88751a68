/*
 * Payment response root; the order, and thus its details, may be null.
 */
package by.pribevia.mybeltelecom.rest.models.response

data class PaymentDataResponse(
    var order: PaymentDataOrder?
)
