/*
 * Holds an option record parsed by Gson and adapts it to OptionsItem. The server integers
 * removable and addable count as true only when equal to 1, and the option is changeable only when
 * both are true. Price prefers the pivot's data and falls back to the option's own field; the
 * phone verification id is read only from the pivot's data. isEndLessAbsolute compares the pivot's
 * end date with absolute_date after converting both through Utils. The local flags and appId are
 * state set after parsing, and the option starts enabled.
 */
package by.pribevia.mybeltelecom.rest.models;

import android.os.Parcel;
import android.os.Parcelable;

import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationOptions implements OptionsItem, Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("period")
    private String period;
    @SerializedName("removable")
    private int removable;
    @SerializedName("remove_delay")
    private Integer removeDelay;
    @SerializedName("addable")
    private int addable;
    @SerializedName("btk_id")
    private String btkId;
	@SerializedName("absolute_date")
	private String absolute_date;
    @SerializedName("individual_price")
    private String price;
    @SerializedName("description")
    private String description;
    @SerializedName("pivot")
    private Pivot pivot;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("extra")
    private Extra extra;
    /**
     * Starts true, the opposite of ApplicationOptionPush, so parsed options count as enabled until
     * setOptionEnabled(false) is called.
     */
    private boolean isEnabled = true;
    private boolean inProgress = false;
    private boolean isShowExtraData = false;
    private boolean isHeader = false;
    private String appId = "";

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
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns null when the pivot or its data is missing; otherwise it returns whatever id the
     * pivot data holds, which may itself be null.
     */
    @Override
    public Integer getPhoneVerificationId() {
        Pivot pivot = getPivot();
        if (pivot == null || pivot.getPivotData() == null)
            return null;
        return pivot.getPivotData().getPhone_verification_id();
    }

    @Override
    public Pivot getPivot() {
        return pivot;
    }

    public int getRemovable() {
        return removable;
    }

    /**
     * Only the exact value 1 counts. A value of 0, a value of 2 or a missing key (which leaves the
     * int at 0) all mean not removable.
     */
    @Override
    public boolean isRemovable() {
        return this.removable == 1;
    }

    /**
     * True only when addable and removable are both 1; for example addable 1 with removable 0
     * gives false.
     */
    @Override
    public boolean isChangeable() {
        if (!isAddable())
            return false;
        return isRemovable();
    }

    @Override
    public boolean isShowExtraData() {
        return isShowExtraData;
    }

    @Override
    public void setShowExtraData(boolean isShow) {
        this.isShowExtraData = isShow;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Extra getExtra() {
        return extra;
    }

    public Integer getRemoveDelay() {
        return removeDelay;
    }

    public int getAddable() {
        return addable;
    }

    @Override
    public boolean isAddable() {
        return 1 == addable;
    }

    @Override
    public String getBtkId() {
        return btkId;
    }

    @Override
    public DelayedData getDelayedData() {
        return null;
    }

    /**
     * Passes the raw createdAt through Utils on every call, whereas getUpdatedAt returns its raw
     * string unchanged.
     */
    public String getCreatedAt() {
        return Utils.UTCFormatStringDateWhitHHMMReformat(createdAt);
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public ArrayList<String> getTerms() {
        return null;
    }

    @Override
    public String getTitle() {
        return getName() != null ? getName() : "";
    }

    @Override
    public Boolean isOptionEnabled() {
        return isEnabled;
    }

    @Override
    public void setOptionEnabled(boolean enable) {
        this.isEnabled = enable;
    }

    /**
     * The pivot price is used when the pivot, its data and its price are all non-null. Otherwise
     * individual_price is used, including the case of a pivot whose price is null.
     */
    @Override
    public String getPrice() {
        return pivot != null && pivot.getPivotData() != null && pivot.getPivotData().getPrice() != null ?
                pivot.getPivotData().getPrice() : price;
    }

    /**
     * The btk id is the enable code for this kind, where ApplicationOptionPush uses srvcode.
     */
    @Override
    public String codeForEnable() {
        return getBtkId();
    }

    @Override
    public void inProgress(boolean enable) {
        this.inProgress = enable;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public String getPeriod() {
        return period;
    }

	/**
	 * False when the pivot, its end date or absolute_date is missing. Otherwise it is true only
	 * when the converted end date is strictly smaller than the converted absolute date, so equal
	 * dates give false.
	 */
	@Override
	public boolean isEndLessAbsolute() {
        return pivot != null
                && pivot.getEndAt() != null
                && absolute_date != null
                && Utils.convertDateStringToInteger(pivot.getEndAt()) < Utils.convertDateStringToInteger(absolute_date);
	}

    @Override
    public String getTypeCode() {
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
     * No-argument constructor that Gson can call by reflection, so field initializers such as
     * isEnabled = true take effect on parsed objects.
     */
    private ApplicationOptions() {
    }

    /**
     * Reads in a fixed order: id, name and period as strings; removable, remove delay (boxed into
     * Integer) and addable as ints; then btk id, absolute date, price and description. Pivot,
     * extra and the timestamps are not restored.
     */
    public ApplicationOptions(Parcel in) {
        id = in.readString();
        name = in.readString();
        period = in.readString();
        removable = in.readInt();
        removeDelay = in.readInt();
        addable = in.readInt();
        btkId = in.readString();
	    absolute_date = in.readString();
        price = in.readString();
        description = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ApplicationOptions createFromParcel(Parcel in) {
            return new ApplicationOptions(in);
        }

        public ApplicationOptions[] newArray(int size) {
            return new ApplicationOptions[size];
        }
    };
}
