/*
 * Holds a phone number and a last name, which Gson serializes under the JSON keys phone and
 * last_name without any checks.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class AddContractByPhone {
    @SerializedName("phone")
    private String phone;
    @SerializedName("last_name")
    private String lastName;

    public AddContractByPhone(String phone, String lastName) {
        this.phone = phone;
        this.lastName = lastName;
    }
}
