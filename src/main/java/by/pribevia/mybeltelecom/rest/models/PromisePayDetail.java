package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * One promised payment of a contract. status is the server's text and is compared as it comes.
 */
public class PromisePayDetail {

    @SerializedName("status")
    private String status;

    @SerializedName("amount")
    private String amount;

    @SerializedName("created_at")
    private String createdAt;

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
