/*
 * Wraps an order record (status, data, update time and service) so it can appear in an OptionsItem
 * list. The title comes from the nested service name. The description joins a localized "status"
 * label with localized text for the status value, both looked up in local data. It always reports
 * in progress and not enabled, and has no add, remove or change actions. Its setters do nothing,
 * so appId is its only mutable local state.
 */
package by.pribevia.mybeltelecom.rest.models;

import android.os.Parcel;
import android.os.Parcelable;

import by.pribevia.mybeltelecom.AppKt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AssomiOrder implements OptionsItem, Serializable {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ApplicationOptions createFromParcel(Parcel in) {
            return new ApplicationOptions(in);
        }

        public ApplicationOptions[] newArray(int size) {
            return new ApplicationOptions[size];
        }
    };

    /**
     * Public fields filled by Gson; the getters return them directly.
     */
    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public DataAssomiOrder data;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("service")
    public ServiceAssomi service;

    private String appId = "";

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getStatus() {
        return status;
    }

    public DataAssomiOrder getData() {
        return data;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public ServiceAssomi getService() {
        return service;
    }

    @Override
    public String getBtkId() {
        return "";
    }

    @Override
    public DelayedData getDelayedData() {
        return null;
    }

    @Override
    public Extra getExtra() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Integer getPhoneVerificationId() {
        return null;
    }

    @Override
    public Pivot getPivot() {
        return null;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isChangeable() {
        return false;
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    public ArrayList<String> getTerms() {
        return null;
    }

    /**
     * Needs the service object: if the record has no service key, getService returns null and this
     * call throws NullPointerException.
     */
    @Override
    public String getTitle() {
        return getService().getName();
    }

    @Override
    public Boolean isOptionEnabled() {
        return false;
    }

    @Override
    public void setOptionEnabled(boolean enable) {

    }

    @Override
    public String getPrice() {
        return null;
    }

    /**
     * Builds "<label> : <status text>", where the label is looked up by the key "status" and the
     * text by the raw status value; for example label L and text T give "L : T".
     */
    @Override
    public String getDescription() {
        return AppKt.getLocalData().getStringForLayoutByKey("status") + " : " +
                AppKt.getLocalData().getStringForOrderStatus(getStatus());
    }

    @Override
    public String codeForEnable() {
        return null;
    }

    @Override
    public void inProgress(boolean enable) {

    }

    /**
     * Always true whatever status holds, because inProgress(boolean) ignores its argument.
     */
    @Override
    public boolean isInProgress() {
        return true;
    }

    @Override
    public boolean isShowExtraData() {
        return false;
    }

    @Override
    public void setShowExtraData(boolean isShow) {

    }

    @Override
    public String getTypeCode() {
        return null;
    }

    @Override
    public String getPeriod() {
        return null;
    }

    @Override
    public boolean isEndLessAbsolute() {
        return false;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Nested holder for the service object in the JSON; only its name is mapped.
     */
    public static class ServiceAssomi {

        @SerializedName("name")
        private String name;

        public String getName() {
            return name;
        }
    }
}
