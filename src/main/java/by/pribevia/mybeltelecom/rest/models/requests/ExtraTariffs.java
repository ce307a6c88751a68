package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Enables an extra service. phone is left out of the body when it is not given.
 */
public class ExtraTariffs {
    @SerializedName("password")
    private String password;
    @SerializedName("phone")
    private String phone;

    public ExtraTariffs(String password) {
        this.password = password;
    }

    public ExtraTariffs(String password, String phone) {
        this.password = password;
        this.phone = phone;
    }
}
