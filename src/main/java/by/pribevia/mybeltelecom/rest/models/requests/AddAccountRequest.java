/*
 * Holds a login and a password that Gson writes out as the JSON keys login and password; neither
 * value is checked here.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class AddAccountRequest {
    @SerializedName("login")
    private String login;
    @SerializedName("password")
    private String password;

    public AddAccountRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
