/*
 * Stores the reply to a statistics request: a status string, a send-to-email flag and a version
 * string. It does not extend StatusResponse and declares its own status field. A no-argument
 * constructor supports Gson, and a full constructor plus setters allow building or changing it by
 * hand.
 */
package by.pribevia.mybeltelecom.rest.models.response.statistics;

import com.google.gson.annotations.SerializedName;

public class StatisticResponse {

    @SerializedName("status")
    private String status;

    /**
     * A primitive, so a missing "send_to_email" key reads as false.
     */
    @SerializedName("send_to_email")
    private boolean sendToEmail;

    @SerializedName("version")
    private String version;

    /**
     * Leaves status and version null and sendToEmail false until Gson or the setters fill them.
     */
    public StatisticResponse() {
    }

    public StatisticResponse(String status, boolean sendToEmail, String version) {
        this.status = status;
        this.sendToEmail = sendToEmail;
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isSendToEmail() {
        return sendToEmail;
    }

    public void setSendToEmail(boolean sendToEmail) {
        this.sendToEmail = sendToEmail;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
