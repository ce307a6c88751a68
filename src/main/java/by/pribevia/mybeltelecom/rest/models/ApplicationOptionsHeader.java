/*
 * Acts as a section title row in the same list as the option items: it implements OptionsItem but
 * carries only a title and appId. isHeader returns true, the three action flags return false and
 * the data getters return null, so list code has to check isHeader before reading option data. The
 * setters for enabled, in-progress and extra-data state do nothing.
 */
package by.pribevia.mybeltelecom.rest.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationOptionsHeader implements OptionsItem, Serializable {

    private String title;
    private String appId = "";

    /**
     * The title is the only content, and getTitle returns it unchanged, possibly null.
     */
    public ApplicationOptionsHeader(String title) {
        this.title = title;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public boolean isHeader() {
        return true;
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
    public String getBtkId() {
        return null;
    }

    @Override
    public DelayedData getDelayedData() {
        return null;
    }

    @Override
    public ArrayList<String> getTerms() {
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns null rather than false, so a caller that unboxes this Boolean without checking
     * isHeader first gets a NullPointerException.
     */
    @Override
    public Boolean isOptionEnabled() {
        return null;
    }

    @Override
    public void setOptionEnabled(boolean enable) {

    }

    @Override
    public String getPrice() {
        return null;
    }

    @Override
    public String codeForEnable() {
        return null;
    }

    @Override
    public void inProgress(boolean enable) {

    }

    @Override
    public boolean isInProgress() {
        return false;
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
    public String getDescription() {
        return null;
    }

    @Override
    public Extra getExtra() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Reads nothing from the parcel, which leaves title null and appId empty.
     */
    public ApplicationOptionsHeader(Parcel in) {
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ApplicationOptionsHeader createFromParcel(Parcel in) {
            return new ApplicationOptionsHeader(in);
        }

        public ApplicationOptionsHeader[] newArray(int size) {
            return new ApplicationOptionsHeader[size];
        }
    };
}
