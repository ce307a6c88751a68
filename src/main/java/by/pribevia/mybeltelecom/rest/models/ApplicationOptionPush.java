/*
 * Holds one service option that Gson parses from JSON keys such as srvcode, terms, price and
 * delayed, and exposes it through OptionsItem so it can share a list with the other option kinds.
 * The parsed fields are read-only. The enabled, in-progress, extra-data and header flags, plus
 * appId, are local state that callers set after parsing. Enabling uses srvcode as its code, and
 * because getPivot here returns null, the phone verification id comes out null. Equality and
 * hashing cover seven string fields and ignore terms, price, delayed, extra, description and the
 * local flags.
 */
package by.pribevia.mybeltelecom.rest.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ApplicationOptionPush implements OptionsItem {

    @SerializedName("end_date")
    private String endDate;
    @SerializedName("period")
    private String period;
    @SerializedName("srvcode")
    private String srvcode;
    @SerializedName("name")
    private String name;
    @SerializedName("class")
    private String _class;
    @SerializedName("srv_grp")
    private String srvGrp;
    @SerializedName("type_code")
    private String typeCode;
    @SerializedName("terms")
    private ArrayList<String> terms;
    @SerializedName("price")
    private String price;
    @SerializedName("delayed")
    private DelayedData delayed;
    @SerializedName("extra")
    private Extra extra;
    @SerializedName("description")
    private String description;
    /**
     * Local state, not read from JSON. It starts disabled, unlike ApplicationOptions, which starts
     * enabled, and only setOptionEnabled changes it.
     */
    private boolean isEnabled = false;
    private boolean inProgress = false;
    private boolean isShowExtraData = false;
    private boolean isHeader = false;
    /**
     * Empty until setAppId is called, so getAppId returns "" rather than null unless a caller
     * stores null.
     */
    private String appId = "";

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * This kind has no btk id, so it returns an empty string instead of null, letting callers
     * compare it without a null check.
     */
    @Override
    public String getBtkId() {
        return "";
    }

    @Override
    public ArrayList<String> getTerms() {
        return terms;
    }

    @Override
    public String getPrice() {
        return price;
    }

    public String getEndDate() {
        return endDate;
    }

    @Override
    public String getPeriod() {
        return period;
    }

    /**
     * Fixed at false because this kind keeps no absolute date to compare an end date against.
     */
    @Override
    public boolean isEndLessAbsolute() {
        return false;
    }

    public String getSrvcode() {
        return srvcode;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Walks pivot, then pivot data, then the id, checking each for null. Since getPivot here
     * returns null, the first check fails and the result is null. The catch only prints the stack
     * trace and falls through to null.
     */
    @Override
    public Integer getPhoneVerificationId() {
        try {
            return getPivot() != null && getPivot().getPivotData() != null && getPivot().getPivotData().getPhone_verification_id() != null
                    ? getPivot().getPivotData().getPhone_verification_id() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Pivot getPivot() {
        return null;
    }

    /**
     * The three action flags are constants and ignore the JSON: never removable, but changeable
     * and addable.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isChangeable() {
        return true;
    }

    @Override
    public boolean isAddable() {
        return true;
    }

    public String get_class() {
        return _class;
    }

    public String getSrvGrp() {
        return srvGrp;
    }

    @Override
    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Falls back to an empty string when name is missing, so a list row never receives a null
     * title.
     */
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
     * The service code is the enable code for this kind, where ApplicationOptions returns its btk
     * id.
     */
    @Override
    public String codeForEnable() {
        return getSrvcode();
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
    public DelayedData getDelayedData() {
        return delayed;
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

    @Override
    public boolean isHeader() {
        return isHeader;
    }

    /**
     * Not part of OptionsItem; it lets a caller mark a parsed option so isHeader reports true.
     */
    public void setHeader(boolean header) {
        isHeader = header;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Reads nine strings in a fixed order: end date, period, srvcode, name, class, group, type
     * code, price, description. Any data written for this constructor must follow the same order.
     * terms, delayed, extra and the local flags keep their defaults.
     */
    public ApplicationOptionPush(Parcel in) {
        endDate = in.readString();
        period = in.readString();
        srvcode = in.readString();
        name = in.readString();
        _class = in.readString();
        srvGrp = in.readString();
        typeCode = in.readString();
        price = in.readString();
        description = in.readString();
    }

    /**
     * Raw Creator through which Android rebuilds instances from a Parcel using the constructor
     * above; newArray only allocates an empty array of the given size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ApplicationOptionPush createFromParcel(Parcel in) {
            return new ApplicationOptionPush(in);
        }

        public ApplicationOptionPush[] newArray(int size) {
            return new ApplicationOptionPush[size];
        }
    };

    /**
     * Compares endDate, period, srvcode, name, _class, srvGrp and typeCode, and treats two nulls
     * as a match. Two options that differ only in price, description or enabled state are
     * therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApplicationOptionPush that = (ApplicationOptionPush) o;

        if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null) return false;
        if (period != null ? !period.equals(that.period) : that.period != null) return false;
        if (srvcode != null ? !srvcode.equals(that.srvcode) : that.srvcode != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (_class != null ? !_class.equals(that._class) : that._class != null) return false;
        if (srvGrp != null ? !srvGrp.equals(that.srvGrp) : that.srvGrp != null) return false;
        return typeCode != null ? typeCode.equals(that.typeCode) : that.typeCode == null;

    }

    /**
     * Folds in the same seven fields as equals with multiplier 31, counting null as 0, so equal
     * objects share a hash. Example: with only srvcode "A" set, the running value is 0, 0, 65
     * ("A".hashCode()), then four more multiplications by 31 give 60028865.
     */
    @Override
    public int hashCode() {
        int result = endDate != null ? endDate.hashCode() : 0;
        result = 31 * result + (period != null ? period.hashCode() : 0);
        result = 31 * result + (srvcode != null ? srvcode.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (_class != null ? _class.hashCode() : 0);
        result = 31 * result + (srvGrp != null ? srvGrp.hashCode() : 0);
        result = 31 * result + (typeCode != null ? typeCode.hashCode() : 0);
        return result;
    }
}
