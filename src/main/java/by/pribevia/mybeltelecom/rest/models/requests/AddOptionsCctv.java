/*
 * Holds an srvcode and a string value, serialized by Gson under the JSON keys srvcode and value,
 * as passed in.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class AddOptionsCctv {
    @SerializedName("srvcode")
    private String srvcode;
    @SerializedName("value")
    private String value;

    public AddOptionsCctv(String srvcode, String value) {
        this.srvcode = srvcode;
        this.value = value;
    }
}
