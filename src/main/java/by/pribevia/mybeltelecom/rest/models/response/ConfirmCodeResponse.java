/*
 * Extends the common status response with a nested RegistrationCode object, parsed by Gson from
 * the "registration_code" key. The getter returns null when the server omits that key.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import by.pribevia.mybeltelecom.rest.models.RegistrationCode;

import com.google.gson.annotations.SerializedName;

public class ConfirmCodeResponse extends StatusResponse {

    @SerializedName("registration_code")
    private RegistrationCode registrationCode;

    public RegistrationCode getRegistrationCode() {
        return registrationCode;
    }

}
