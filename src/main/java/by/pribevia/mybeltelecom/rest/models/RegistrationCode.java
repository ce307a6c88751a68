package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Code returned by the phone confirmation, sent back with the registration.
 */
public class RegistrationCode {

    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}
