/*
 * Adds to the inherited status fields a flag telling whether a user already exists, read from
 * "user_exists".
 */
package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

public class CheckPhoneResponse extends StatusResponse {

    /**
     * A primitive, so a response without the key reads as false, meaning the user does not exist.
     */
    @SerializedName("user_exists")
    private boolean isUserExists;

    public boolean isUserExists() {
        return isUserExists;
    }
}
