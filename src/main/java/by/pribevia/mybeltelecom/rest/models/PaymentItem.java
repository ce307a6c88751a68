/*
 * Gson model of one payment made on a contract, with amount, currency, type and timestamps as
 * strings and the paying contract nested as a full Contract. getCreatedAt returns created_at
 * reformatted through Utils, while getUpdatedAt returns the raw text. Equality and hashing cover
 * every field except contract_id, and the nested contract takes part through Contract.equals,
 * which looks only at its identifying fields.
 */
package by.pribevia.mybeltelecom.rest.models;

import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentItem implements Serializable {

    @SerializedName("id")
    private String id;

    /**
     * Excluded from equals and hashCode, so two payments differing only here compare equal.
     */
    @SerializedName("contract_id")
    private String contract_id;

    @SerializedName("contract_application_id")
    private String contractApplicationId;

    @SerializedName("amount")
    private String amount;

    @SerializedName("currency")
    private String currency;

    @SerializedName("type")
    private String type;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("contract")
    private Contract contract;

    public Contract getContract() {
        return contract;
    }

    public String getId() {
        return id;
    }

    public String getContractApplicationId() {
        return contractApplicationId;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * amount takes part in equals and hashCode, so changing it on an item already stored in a
     * hash-based set or map leaves it under its old hash.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getType() {
        return type;
    }

    /**
     * Formats through Utils.UTCFormatStringDateWhitHHMMChecks, a different helper from the one
     * Feed and DelayedData use; equals compares the raw createdAt, not this result.
     */
    public String getCreatedAt() {
        return Utils.UTCFormatStringDateWhitHHMMChecks(createdAt);
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getContractId() {
        return contract_id;
    }

    public void setContract_id(String contract_id) {
        this.contract_id = contract_id;
    }

    /**
     * Field-by-field comparison where two nulls count as a match, e.g. two items with the same id
     * and amount but different currency are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaymentItem item = (PaymentItem) o;

        if (id != null ? !id.equals(item.id) : item.id != null) return false;
        if (contractApplicationId != null ? !contractApplicationId.equals(item.contractApplicationId) : item.contractApplicationId != null) return false;
        if (amount != null ? !amount.equals(item.amount) : item.amount != null) return false;
        if (currency != null ? !currency.equals(item.currency) : item.currency != null)
            return false;
        if (type != null ? !type.equals(item.type) : item.type != null)
            return false;
        if (createdAt != null ? !createdAt.equals(item.createdAt) : item.createdAt != null)
            return false;
        if (updatedAt != null ? !updatedAt.equals(item.updatedAt) : item.updatedAt != null)
            return false;
        //noinspection SimplifiableIfStatement
        if (contract != null ? !contract.equals(item.contract) : item.contract != null) return false;

        return true;
    }

    /**
     * Folds the same eight fields as equals with the multiplier 31, a null adding 0, keeping equal
     * items' hashes equal.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (contractApplicationId != null ? contractApplicationId.hashCode() : 0);
        result = 31 * result + (amount != null ? amount.hashCode() : 0);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        result = 31 * result + (contract != null ? contract.hashCode() : 0);
        return result;
    }
}
