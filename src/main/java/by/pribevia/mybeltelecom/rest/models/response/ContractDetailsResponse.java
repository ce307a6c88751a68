/*
 * Wraps a single Contract parsed from the "contract" key. Unlike most responses here, it does not
 * extend StatusResponse.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import by.pribevia.mybeltelecom.rest.models.Contract;

import com.google.gson.annotations.SerializedName;

public class ContractDetailsResponse {

    @SerializedName("contract")
    private Contract contract;

    public Contract getContract() {
        return contract;
    }

}
