/*
 * Gson model of extra pivot details: a phone verification id, a price string and a removal date
 * string; only the verification id has a setter, so the other two are set solely by
 * deserialization.
 */
package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

public class PivotData {
    @SerializedName("phone_verification_id")
    private Integer phone_verification_id;

    @SerializedName("price")
    private String price;

    @SerializedName("can_remove_date")
    private String canRemoveDate;

    public Integer getPhone_verification_id() { return phone_verification_id; }

    public void setPhone_verification_id(Integer phone_verification_id) { this.phone_verification_id = phone_verification_id; }

    public String getPrice() {
        return price;
    }

    public String getCanRemoveDate() {
        return canRemoveDate;
    }
}
