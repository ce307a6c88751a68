package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One message of a support-ticket chat. created_at stays the raw server string.
 */
public class Answer implements Serializable {

    @SerializedName("message")
    private String message;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("user_id")
    private String userId;

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUserId() {
        return userId;
    }
}
