/*
 * Parcelable contract for a service option row: read-only details such as name, price, period and
 * terms, plus mutable state for enablement, an in-progress flag, extra-data visibility and the
 * application id.
 */
package by.pribevia.mybeltelecom.rest.models;

import android.os.Parcelable;

import java.util.ArrayList;

public interface OptionsItem extends Parcelable {
    String getName();
    String getBtkId();
    String getTitle();
    String getDescription();
    Extra getExtra();
    DelayedData getDelayedData();
    ArrayList<String> getTerms();
    String getTypeCode();
    String getAppId();
    void setAppId(String value);
    Pivot getPivot();
    void setOptionEnabled(boolean isEnabled);
    /**
     * Returns a boxed Boolean, so implementations can report null where no enabled state is set.
     */
    Boolean isOptionEnabled();
    boolean isAddable();
    boolean isChangeable();
    boolean isRemovable();
    boolean isHeader();
    boolean isEndLessAbsolute();
    void inProgress(boolean value);
    boolean isInProgress();
    boolean isShowExtraData();
    void setShowExtraData(boolean isShow);
    String codeForEnable();
    String getPrice();
    String getPeriod();
    Integer getPhoneVerificationId();
}
