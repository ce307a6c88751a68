/*
 * Builds a body around an srvcode, plus either a type_code or a phone_verification_id; each
 * constructor sets only its own fields, leaving the other extra null.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class AddOptions {
    @SerializedName("srvcode")
    private String srvcode;
    /**
     * A boxed Integer lets this stay null when another constructor is used, and under Gson's
     * default settings a null field is left out of the JSON.
     */
    @SerializedName("phone_verification_id")

    private Integer phone_verification_id;

    @SerializedName("type_code")
    private String typeCode;

    public AddOptions(String srvcode) {
        this.srvcode = srvcode;
    }

    public AddOptions(String srvcode, String typeCode) {
        this.srvcode = srvcode;
        this.typeCode = typeCode;
    }

    public AddOptions(String srvcode, Integer phone_verification_id) {
        this.srvcode = srvcode;
        this.phone_verification_id = phone_verification_id;
    }
}
