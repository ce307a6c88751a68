/*
 * Gson model of a payment result delivered as push data: approval code, amount, bill and order
 * numbers, dates, merchant id, cardholder, means type and status, all kept as strings exactly as
 * received. It exposes only getters and has no setters or constructor of its own, so fields are
 * filled solely by deserialization and a key missing from the payload leaves its getter returning
 * null.
 */
package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

public class PaymentDataPush {
    @SerializedName("approvalcode")
    private String approvalcode;

    @SerializedName("meannumber")
    private String meannumber;

    /**
     * Held as text, so callers parse the amount themselves.
     */
    @SerializedName("orderamount")
    private String orderamount;

    @SerializedName("billnumber")
    private String billnumber;

    @SerializedName("operationdate")
    private String operationdate;

    @SerializedName("ordernumber")
    private String ordernumber;

    @SerializedName("merchant_id")
    private String merchantId;

    @SerializedName("cardholder")
    private String cardholder;

    @SerializedName("orderdate")
    private String orderdate;

    @SerializedName("meantypename")
    private String meantypename;

    @SerializedName("status")
    private String status;

    public String getApprovalcode() {
        return approvalcode;
    }

    public String getMeannumber() {
        return meannumber;
    }

    public String getOrderamount() {
        return orderamount;
    }

    public String getBillnumber() {
        return billnumber;
    }

    public String getOperationdate() {
        return operationdate;
    }

    public String getOrdernumber() {
        return ordernumber;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getCardholder() {
        return cardholder;
    }

    public String getOrderdate() {
        return orderdate;
    }

    public String getMeantypename() {
        return meantypename;
    }

    public String getStatus() {
        return status;
    }
}
