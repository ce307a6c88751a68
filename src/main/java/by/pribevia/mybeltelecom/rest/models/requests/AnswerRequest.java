/*
 * Wraps a single message string, serialized by Gson under the JSON key message.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class AnswerRequest {
    @SerializedName("message")
    private String message;

    public AnswerRequest(String message) {
        this.message = message;
    }
}
