/*
 * Holds one blocking-history entry parsed by Gson: its contract application id, type and state,
 * plus start and end times that Gson converts directly into Date objects. It is read-only; every
 * getter returns the stored value, and a field stays null when its key is missing.
 */
package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class BlockingHistory implements Serializable{

    @SerializedName("contract_application_id")
    private String contractApplicationId;
    @SerializedName("type")
    private String type;
    @SerializedName("state")
    private String state;
    @SerializedName("started_at")
    private Date startedAt;
    @SerializedName("ended_at")
    private Date endedAt;

    public String getContractApplicationId() {
        return contractApplicationId;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getEndedAt() {
        return endedAt;
    }
}
