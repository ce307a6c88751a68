/*
 * Exposes a status string from the "status" key, declared in this subclass of StatusResponse.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

public class PaymentCardStatus extends StatusResponse {

    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
