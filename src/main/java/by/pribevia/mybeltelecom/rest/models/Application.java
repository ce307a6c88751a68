package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One service of a contract (internet, TV, CCTV, phone...) with its tariff, options and blocking
 * state. Serializable because it travels inside Contract.
 */
public class Application implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("btk_login")
    private String btkLogin;

    @SerializedName("tariff")
    private Tariff tariff;

    @SerializedName("services")
    private ArrayList<ApplicationOptions> applicationOptionsList;

    @SerializedName("assomi_orders")
    private ArrayList<AssomiOrder> assomiOrderList;

    @SerializedName("available_tariffs")
    private ArrayList<Tariff> availableTariffs;

    /**
     * Date in the form yyyy-MM-dd.
     */
    @SerializedName("change_tariff_available_since")
    private String changeTariffAvailableSince;

    @SerializedName("can_change_tariff")
    private boolean canChangeTariff;

    @SerializedName("blocking")
    private Blocking blocking;

    @SerializedName("blocking_histories")
    private ArrayList<BlockingHistory> blockingHistories;

    /**
     * Flags arrive as integers; 0 means the contract's own flag applies.
     */
    @SerializedName("is_cctv")
    private Integer isCctv;

    @SerializedName("is_cctv_available")
    private Integer isCctvAvailable;

    @SerializedName("delayed_actions")
    private ArrayList<DelayedData> delayedDataArrayList;

    public String getId() {
        return id;
    }

    public String getBtkLogin() {
        return btkLogin;
    }

    public Tariff getTariff() {
        return tariff;
    }

    public ArrayList<ApplicationOptions> getApplicationOptionsList() {
        return applicationOptionsList;
    }

    public ArrayList<AssomiOrder> getAssomiOrderList() {
        return assomiOrderList;
    }

    public ArrayList<Tariff> getAvailableTariffs() {
        return availableTariffs;
    }

    public String getChangeTariffAvailableSince() {
        return changeTariffAvailableSince;
    }

    public boolean isCanChangeTariff() {
        return canChangeTariff;
    }

    public Blocking getBlocking() {
        return blocking;
    }

    public ArrayList<BlockingHistory> getBlockingHistories() {
        return blockingHistories;
    }

    public Integer getIs_cctv() {
        return isCctv;
    }

    public Integer getIs_cctv_available() {
        return isCctvAvailable;
    }

    public ArrayList<DelayedData> getDelayedDataArrayList() {
        return delayedDataArrayList;
    }

    /**
     * True when at least one delayed action is pending; a missing list counts as none.
     */
    public boolean hasDelayedActions() {
        return delayedDataArrayList != null && !delayedDataArrayList.isEmpty();
    }
}
