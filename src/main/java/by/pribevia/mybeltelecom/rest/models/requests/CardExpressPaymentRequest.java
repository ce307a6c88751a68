/*
 * Holds a pin and a code that Gson serializes under the JSON keys pin and code.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class CardExpressPaymentRequest {
    @SerializedName("code")
    private String code;
    @SerializedName("pin")
    private String pin;

    /**
     * Arguments come pin first, then code, the reverse of the field order; swapping them at a call
     * site sends each value under the other key.
     */
    public CardExpressPaymentRequest(String pin, String code) {
        this.code = code;
        this.pin = pin;
    }
}
