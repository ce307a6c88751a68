/*
 * Wraps a payment amount as a string, serialized unchanged under the key amount.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class PromisePaymentRequest {
    @SerializedName("amount")
    private String amount;

    public PromisePaymentRequest(String amount) {
        this.amount = amount;
    }
}
