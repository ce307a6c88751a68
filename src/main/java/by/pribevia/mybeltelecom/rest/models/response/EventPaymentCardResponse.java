/*
 * Pairs the card-payment field set with a server string, both read from JSON under the keys "raw"
 * and "server". It adds these to the inherited status fields. The no-argument constructor serves
 * Gson, and the two-argument one builds an instance directly.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

public class EventPaymentCardResponse extends StatusResponse {

    /**
     * The JSON key "raw" maps onto the field named data, so the getter name and the wire key
     * differ.
     */
    @SerializedName("raw")
    private CardPaymentData data;
    @SerializedName("server")
    private String server;

    public EventPaymentCardResponse() {
    }

    public EventPaymentCardResponse(CardPaymentData data, String server) {
        this.data = data;
        this.server = server;
    }

    public CardPaymentData getData() {
        return data;
    }

    public void setData(CardPaymentData data) {
        this.data = data;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
