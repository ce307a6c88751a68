/*
 * Holds an amount, a type and an api_version, all as strings, serialized by Gson under those key
 * names; no value is parsed or checked here.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class CardPayment {
    @SerializedName("amount")
    private String amount;
    @SerializedName("type")
    private String type;
    @SerializedName("api_version")
    private String api_version;

    public CardPayment(String amount, String type, String api_version) {
        this.amount = amount;
        this.type = type;
        this.api_version = api_version;
    }
}
