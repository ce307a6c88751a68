package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Contract part of the UpdateBalance push. A null field leaves the contract's value as it is.
 */
public class UpdateBalanceModel {

    @SerializedName("id")
    private String id;

    @SerializedName("login")
    private String login;

    @SerializedName("balance")
    private Float balance;

    @SerializedName("terminate_in")
    private Integer terminateIn;

    public String getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public Float getBalance() {
        return balance;
    }

    public Integer getTerminateIn() {
        return terminateIn;
    }
}
