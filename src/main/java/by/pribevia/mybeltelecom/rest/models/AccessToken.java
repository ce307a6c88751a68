package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Token sent after registration, a phone change or a password reset; value is what UserStorage
 * keeps.
 */
public class AccessToken {

    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }
}
