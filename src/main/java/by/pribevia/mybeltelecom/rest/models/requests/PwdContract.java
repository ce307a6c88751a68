/*
 * Wraps one password string, serialized by Gson under the JSON key password.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class PwdContract {
    @SerializedName("password")
    private String password;

    public PwdContract(String password) {
        this.password = password;
    }
}
