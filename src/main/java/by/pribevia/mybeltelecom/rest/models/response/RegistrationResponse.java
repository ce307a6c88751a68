/*
 * Carries both the User and the AccessToken that the server returns, read from the "user" and
 * "access_token" keys. It adds these to the inherited status fields. Either getter returns null
 * when its key is missing from the JSON.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import by.pribevia.mybeltelecom.rest.models.AccessToken;
import by.pribevia.mybeltelecom.rest.models.User;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse extends StatusResponse {

    @SerializedName("user")
    private User user;

    @SerializedName("access_token")
    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }

}
