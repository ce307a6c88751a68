/*
 * Pairs a code with a rid value, which Gson writes as the JSON keys code and rid, in constructor
 * argument order.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class AddContractByPhoneConfirm {
    @SerializedName("code")
    private String code;
    @SerializedName("rid")
    private String rid;

    public AddContractByPhoneConfirm(String code, String rid) {
        this.code = code;
        this.rid = rid;
    }
}
