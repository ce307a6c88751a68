/*
 * Carries one boolean flag as is_push_enabled; being primitive, it is always written, false
 * included.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class PushMessagesRequest {
    @SerializedName("is_push_enabled")
    private boolean is_push_enabled;

    public PushMessagesRequest(boolean is_push_enabled) {
        this.is_push_enabled = is_push_enabled;
    }
}
