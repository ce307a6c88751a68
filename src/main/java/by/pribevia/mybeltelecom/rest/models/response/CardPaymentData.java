/*
 * Carries the fields of a card-payment request as the server sends them. The JSON keys are
 * capitalized and mapped field by field through @SerializedName. Every value, the amount included,
 * stays a String exactly as received. There are no setters and no explicit constructor, so
 * instances are meant to be filled by Gson and then only read through the getters. Any key absent
 * from the JSON leaves its getter returning null.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

public class CardPaymentData {

    @SerializedName("OrderComment")
    private String orderComment;
    @SerializedName("Email")
    private String email;
    @SerializedName("OrderCurrency")
    private String orderCurrency;
    @SerializedName("OrderNumber")
    private String orderNumber;
    @SerializedName("OrderAmount")
    private String orderAmount;
    @SerializedName("Middlename")
    private String middlename;
    @SerializedName("Firstname")
    private String firstname;
    @SerializedName("CustomerNumber")
    private String customerNumber;
    /**
     * The JSON key uses an underscore, "Merchant_ID", unlike the other keys, so renaming this
     * mapping must keep that exact spelling.
     */
    @SerializedName("Merchant_ID")
    private String merchantID;
    @SerializedName("Lastname")
    private String lastname;
    @SerializedName("MobilePhone")
    private String mobilePhone;
    @SerializedName("Signature")
    private String signature;


    public String getOrderComment() {
        return orderComment;
    }

    public String getEmail() {
        return email;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Returned as the raw string; any numeric use requires the caller to parse it and handle a
     * malformed value.
     */
    public String getOrderAmount() {
        return orderAmount;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getMiddlename() {
        return middlename;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getSignature() {
        return signature;
    }

}
