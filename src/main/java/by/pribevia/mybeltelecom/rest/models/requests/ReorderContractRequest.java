/*
 * Holds a list of integer ids that Gson serializes as a JSON array under ids, in list order.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ReorderContractRequest {
    @SerializedName("ids")
    private ArrayList<Integer> ids;

    public ReorderContractRequest(ArrayList<Integer> ids) {
        this.ids = ids;
    }
}
