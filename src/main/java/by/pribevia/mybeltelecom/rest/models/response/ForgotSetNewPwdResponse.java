/*
 * Returns a new AccessToken, read from "access_token", alongside the inherited status fields.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import by.pribevia.mybeltelecom.rest.models.AccessToken;

import com.google.gson.annotations.SerializedName;

public class ForgotSetNewPwdResponse extends StatusResponse {

    @SerializedName("access_token")
    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
