/*
 * Gson model of the link record between a service and a contract application, with type, start and
 * end times, an extra string list and a nested PivotData. getStartAt returns start_at reformatted
 * by Utils, whereas getEndAt returns end_at untouched. Equality and hashing use the ids, type,
 * both raw dates and extra, leaving pivotData out.
 */
package by.pribevia.mybeltelecom.rest.models;

import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Pivot implements Serializable {

    @SerializedName("service_id")
    private String serviceId;

    @SerializedName("contract_application_id")
    private String contractApplicationId;

    @SerializedName("type")
    private Integer type;

    @SerializedName("start_at")
    private String startAt;

    @SerializedName("end_at")
    private String endAt;

    /**
     * Null when the key is absent; equals treats a null list and an empty list as different.
     */
    @SerializedName("extra")
    private List<String> extra = null;

    /**
     * Not part of equals or hashCode, so pivots differing only in price or verification id compare
     * equal.
     */
    @SerializedName("data")
    private PivotData pivotData = null;

    public String getContractApplicationId() {
        return contractApplicationId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public Integer getType() {
        return type;
    }

    public String getStartAt() {
        return Utils.UTCFormatStringDateWhitHHMMReformat(startAt);
    }

    public String getEndAt() {
        return endAt;
    }

    public List<String> getExtra() {
        return extra;
    }

    public PivotData getPivotData() {
        return pivotData;
    }

    /**
     * Compares fields in turn with two nulls counting as a match; extra is compared with
     * List.equals, which needs the same elements in the same order, so [a, b] and [b, a] differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pivot pivot = (Pivot) o;

        if (contractApplicationId != null ? !contractApplicationId.equals(pivot.contractApplicationId) : pivot.contractApplicationId != null)
            return false;
        if (serviceId != null ? !serviceId.equals(pivot.serviceId) : pivot.serviceId != null)
            return false;
        if (type != null ? !type.equals(pivot.type) : pivot.type != null)
            return false;
        if (startAt != null ? !startAt.equals(pivot.startAt) : pivot.startAt != null)
            return false;
        if (endAt != null ? !endAt.equals(pivot.endAt) : pivot.endAt != null)
            return false;
        //noinspection SimplifiableIfStatement
        if (extra != null ? !extra.equals(pivot.extra) : pivot.extra != null) return false;

        return true;
    }

    /**
     * Combines the six fields used by equals with the multiplier 31, each null contributing 0.
     */
    @Override
    public int hashCode() {
        int result = contractApplicationId != null ? contractApplicationId.hashCode() : 0;
        result = 31 * result + (serviceId != null ? serviceId.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (startAt != null ? startAt.hashCode() : 0);
        result = 31 * result + (endAt != null ? endAt.hashCode() : 0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        return result;
    }
}
