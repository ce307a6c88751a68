/*
 * Holds one application or contract entry as parsed from JSON by Gson, with getters and setters
 * for each field. Only getName adds logic: it swaps the literal name "metal", matched without
 * regard to case, and a null name for the localized contract name that AppKt's local data gives
 * for the key "ims". Objects can also be built by hand through the one-argument or full
 * constructors. The no-argument constructor leaves the int fields at 0 and the references at null
 * until they are set.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import android.text.TextUtils;

import by.pribevia.mybeltelecom.AppKt;

import com.google.gson.annotations.SerializedName;

public class ApplicationTicketPayment {
    /**
     * Compared with the incoming name without regard to case, so "Metal" and "METAL" also match.
     */
    private static final String METAL = "metal";
    @SerializedName("btk_login")
    private String btkLogin;
    @SerializedName("name")
    private String name;
    @SerializedName("application_id")
    private String applicationId;
    /**
     * A key missing from the JSON leaves this primitive at 0 rather than null, so callers cannot
     * tell an absent id from a real 0.
     */
    @SerializedName("contract_id")
    private int contractId;
    @SerializedName("client_type")
    private int clientType;
    @SerializedName("contract_name")
    private String contractName;
    @SerializedName("line_type")
    private int lineType;
    /**
     * Declared as Object, so Gson builds whatever the JSON holds here: a String, a Double for
     * numbers, a map for an object, or a list for an array. Callers must check the runtime type
     * before using it.
     */
    @SerializedName("group_name")
    private Object groupName;
    @SerializedName("weight")
    private int weight;


    public ApplicationTicketPayment() {
    }

    /**
     * Sets only the name; every other field keeps its default, 0 or null.
     */
    public ApplicationTicketPayment(String name) {
        this.name = name;
    }

    public ApplicationTicketPayment(String btkLogin, String name, String applicationId, int contractId,
                                    int clientType, String contractName, int lineType, Object groupName, int weight) {
        this.btkLogin = btkLogin;
        this.name = name;
        this.applicationId = applicationId;
        this.contractId = contractId;
        this.clientType = clientType;
        this.contractName = contractName;
        this.lineType = lineType;
        this.groupName = groupName;
        this.weight = weight;
    }

    public String getBtkLogin() {
        return btkLogin;
    }

    public void setBtkLogin(String btkLogin) {
        this.btkLogin = btkLogin;
    }

    // "metal" and a missing name are shown as the localized IMS contract name
    public String getName() {
        // An empty string takes the else branch but is not null there, so "" is returned unchanged
        // rather than replaced. Example: "metal" gives the "ims" contract name, "Home" gives
        // "Home", "" gives "", and null gives the "ims" contract name.
        if (!TextUtils.isEmpty(name)) {
            return METAL.equalsIgnoreCase(name) ?
                    AppKt.getLocalData().getContractName("ims") : name;
        } else {
            return name == null ? AppKt.getLocalData().getContractName("ims") : name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public Object getGroupName() {
        return groupName;
    }

    public void setGroupName(Object groupName) {
        this.groupName = groupName;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
