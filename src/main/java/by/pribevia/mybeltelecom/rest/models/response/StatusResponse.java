package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of most writes. Subclasses add their own keys; none of them may use "success" or
 * "message" again.
 */
public class StatusResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * A dictionary key such as "contract_exists", or null.
     */
    @SerializedName("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
