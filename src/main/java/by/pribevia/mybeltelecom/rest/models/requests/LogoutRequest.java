/*
 * Wraps a single uuid string, serialized by Gson under the JSON key uuid.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class LogoutRequest {
    @SerializedName("uuid")
    private String uuid;

    public LogoutRequest(String uuid) {
        this.uuid = uuid;
    }
}
