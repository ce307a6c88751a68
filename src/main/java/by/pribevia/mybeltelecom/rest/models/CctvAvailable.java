package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The contract's "cctv_available" object: btkId is the code of the CCTV service to enable.
 */
public class CctvAvailable implements Serializable {

    @SerializedName("btk_id")
    private String btkId;

    public String getBtkId() {
        return btkId;
    }
}
