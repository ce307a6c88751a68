package by.pribevia.mybeltelecom.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Error attached to a contract, in the contract itself and in the UpdateContract push. An auth
 * error asks the user for the contract password; isAuthError may be null.
 */
public class ErrorContract implements Serializable {

    @SerializedName("message")
    private String message;

    @SerializedName("is_error")
    private boolean isError;

    @SerializedName("is_auth_error")
    private Boolean isAuthError;

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return isError;
    }

    public Boolean isAuthError() {
        return isAuthError;
    }
}
