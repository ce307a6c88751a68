/*
 * Read-only Gson model of an order payload with five string fields, among them the service id,
 * service code, login and contract application id; with no setters or constructors of its own, its
 * values arrive only through deserialization.
 */
package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

public class DataAssomiOrder {

    @SerializedName("id_service")
    private String idService;

    @SerializedName("_srvcode")
    private String srvcode;

    @SerializedName("login")
    private String login;

    @SerializedName("contactNum")
    private String contactNum;

    @SerializedName("_contract_application_id")
    private String contractApplicationId;

    public String getLogin() {
        return login;
    }

    public String getSrvcode() {
        return srvcode;
    }

    public String getContactNum() {
        return contactNum;
    }

    public String getIdService() {
        return idService;
    }

    public String getContractApplicationId() {
        return contractApplicationId;
    }
}
