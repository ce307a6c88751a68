/*
 * Builds a scheduled-change body in one of two shapes through static factories: an AddService flow
 * naming an srvcode, or a ChangeApplicationTariff flow naming a new tariff. Both carry
 * contract_application_id and start_at. The constructors are private, so callers can only get
 * these two shapes, and each leaves the other shape's field null.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DelayedOptionRequest {
    public static final String OPTIONS = "AddService";
    public static final String TARIFF = "ChangeApplicationTariff";

    @SerializedName("flow")
    private String flow;
    @SerializedName("contract_application_id")
    private String appId;
    @SerializedName("srvcode")
    private String srvcode;

    /**
     * The Date is written in whatever date format the Gson instance uses, not one chosen in this
     * class.
     */
    @SerializedName("start_at")
    private Date date;
    @SerializedName("new_tariff")
    private String newTariff;

    private DelayedOptionRequest(String flow, String appId, String srvcode, Date date) {
        this.flow = flow;
        this.appId = appId;
        this.srvcode = srvcode;
        this.date = date;
    }

    /**
     * Placing Date before the last String is what makes this overload distinct from the option
     * constructor, since both take four parameters.
     */
    private DelayedOptionRequest(String flow, String appId, Date date, String newTariff) {
        this.flow = flow;
        this.appId = appId;
        this.newTariff = newTariff;
        this.date = date;
    }

    public static DelayedOptionRequest createFlowForOption(String appId, String srvcode, Date date) {
        return new DelayedOptionRequest(OPTIONS, appId, srvcode, date);
    }

    public static DelayedOptionRequest createFlowForTariff(String appId, Date date, String newTariff) {
        return new DelayedOptionRequest(TARIFF, appId, date, newTariff);
    }
}
