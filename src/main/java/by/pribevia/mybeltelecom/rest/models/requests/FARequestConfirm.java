package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Code that confirms turning two-factor authentication off.
 */
public class FARequestConfirm {
    @SerializedName("code")
    private String code;

    public FARequestConfirm(String code) {
        this.code = code;
    }
}
