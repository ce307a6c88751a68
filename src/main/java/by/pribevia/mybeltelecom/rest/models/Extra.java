package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extra data of an option: the action the app runs to enable it.
 */
public class Extra implements Serializable {

    @SerializedName("action")
    private Action action;

    public Action getAction() {
        return action;
    }

    /**
     * type is "sms_phone_verification", "cctv_set_password" or "external_wot_authorization_token".
     */
    public static class Action implements Serializable {

        @SerializedName("type")
        private String type;

        @SerializedName("phone_verifications")
        private ArrayList<PhoneVerification> phoneVerifications;

        public String getType() {
            return type;
        }

        public ArrayList<PhoneVerification> getPhoneVerifications() {
            return phoneVerifications;
        }
    }
}
