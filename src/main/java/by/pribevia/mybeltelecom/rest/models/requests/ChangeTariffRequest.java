/*
 * Wraps a tariff identifier, kept as a string and serialized by Gson under tariff_id.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class ChangeTariffRequest {
    @SerializedName("tariff_id")
    private String tariffId;

    public ChangeTariffRequest(String tariffId) {
        this.tariffId = tariffId;
    }
}
