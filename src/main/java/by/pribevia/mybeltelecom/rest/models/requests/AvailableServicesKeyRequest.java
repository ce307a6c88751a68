/*
 * Wraps one key string that Gson serializes under available_services_key; the value is passed
 * through unchanged.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class AvailableServicesKeyRequest {
    @SerializedName("available_services_key")
    private String availableServicesKey;

    public AvailableServicesKeyRequest(String availableServicesKey) {
        this.availableServicesKey = availableServicesKey;
    }
}
