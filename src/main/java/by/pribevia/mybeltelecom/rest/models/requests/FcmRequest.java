/*
 * Pairs a uuid with a token, serialized by Gson under the JSON keys uuid and fcm_token.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class FcmRequest {
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("fcm_token")
    private String fcmToken;

    public FcmRequest(String uuid, String fcmToken) {
        this.uuid = uuid;
        this.fcmToken = fcmToken;
    }
}
