/*
 * Wraps a name string, serialized by Gson under the JSON key name.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class RenameContractRequest {
    @SerializedName("name")
    private String name;

    public RenameContractRequest(String name) {
        this.name = name;
    }
}
