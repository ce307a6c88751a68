/*
 * Holds one ticket record parsed by Gson and provides a display name for it. getName replaces a
 * null name, or the word "metal" in any case, with a contract name looked up in local data.
 * toString returns that resolved name, so anything that prints the ticket shows it. Equality and
 * hashing use application id, contract id, btk login and the raw name field.
 */
package by.pribevia.mybeltelecom.rest.models;

import android.text.TextUtils;

import by.pribevia.mybeltelecom.AppKt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApplicationTicket implements Serializable {

    /**
     * Compared ignoring case inside getName.
     */
    private static final String METAL = "metal";

    @SerializedName("application_id")
    private String applicationId;
    @SerializedName("contract_id")
    private String contractId;
    @SerializedName("btk_login")
    private String btkLogin;
    @SerializedName("name")
    private String name;
    @SerializedName("contract_name")
    private String contractName;
    @SerializedName("group_name")
    private String groupName;
    @SerializedName("client_type")
    private int clientType;
    @SerializedName("line_type")
    private int lineType;
    @SerializedName("weight")
    private int weight;

    public ApplicationTicket() {
    }

    /**
     * Sets only contractName. name stays null, so getName falls back to the local-data lookup.
     */
    public ApplicationTicket(String contractName) {
        this.contractName = contractName;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getContractId() {
        return contractId;
    }

    public String getBtkLogin() {
        return btkLogin;
    }

    public void setBtkLogin(String btkLogin) {
        this.btkLogin = btkLogin;
    }

    /**
     * Three outcomes. A non-empty name equal to "metal" ignoring case, such as "METAL", gives the
     * lookup result. Any other non-empty name is returned as is. A null name also gives the
     * lookup, while an empty string comes back as an empty string.
     */
    public String getName() {
        if (!TextUtils.isEmpty(name))
            if (METAL.equalsIgnoreCase(name))
                return AppKt.getLocalData().getContractName("ims");
            else
                return name;
        else
            return (name == null) ? AppKt.getLocalData().getContractName("ims") : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContractName() {
        return contractName;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getClientType() {
        return clientType;
    }

    public int getLineType() {
        return lineType;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Uses the raw name field, not getName, so a ticket with a null name and one named "metal" are
     * unequal even though both display the same looked-up name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApplicationTicket ticket = (ApplicationTicket) o;

        if (applicationId != null ? !applicationId.equals(ticket.applicationId) : ticket.applicationId != null)
            return false;
        if (contractId != null ? !contractId.equals(ticket.contractId) : ticket.contractId != null)
            return false;
        if (btkLogin != null ? !btkLogin.equals(ticket.btkLogin) : ticket.btkLogin != null)
            return false;
        return name != null ? name.equals(ticket.name) : ticket.name == null;

    }

    @Override
    public int hashCode() {
        int result = applicationId != null ? applicationId.hashCode() : 0;
        result = 31 * result + (contractId != null ? contractId.hashCode() : 0);
        result = 31 * result + (btkLogin != null ? btkLogin.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * Returns the resolved name from getName, not the raw field, so a null name prints as the
     * looked-up contract name.
     */
    @Override
    public String toString() {
        return getName();
    }
}
