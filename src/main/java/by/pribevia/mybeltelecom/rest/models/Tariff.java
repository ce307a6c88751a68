/*
 * Holds a tariff parsed from JSON by Gson. It is Serializable so it can travel inside Application
 * and other Serializable models. It carries several identifiers, the owning TariffGroup, a
 * description, the business and individual prices, its terms and any pending delayed change.
 * Nothing here reformats or converts a value, so callers get exactly what the server sent.
 */
package by.pribevia.mybeltelecom.rest.models;

import by.pribevia.mybeltelecom.rest.TariffGroup;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tariff of a group or of an application. Prices stay strings as the server sends them.
 */
public class Tariff implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("btk_id")
    private String btkId;

    @SerializedName("group")
    private TariffGroup group;

    @SerializedName("description")
    private String description;

    @SerializedName("business_price")
    private String businessPrice;

    @SerializedName("individual_price")
    private String individualPrice;

    /**
     * This is a boxed Integer, so an absent assomi_id stays null. TariffGroup keeps its own
     * assomi_id as a String.
     */
    @SerializedName("assomi_id")
    private Integer assomiId;

    /**
     * This is a primitive int, so a missing is_ims reads as 0, the same as an explicit 0.
     */
    @SerializedName("is_ims")
    private int isIms;

    @SerializedName("terms")
    private ArrayList<Terms> terms;

    /**
     * Pending delayed change to this tariff, or null.
     */
    @SerializedName("delayed")
    private DelayedData delayedData;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBtkId() {
        return btkId;
    }

    public TariffGroup getGroup() {
        return group;
    }

    public String getDescription() {
        return description;
    }

    public String getBusinessPrice() {
        return businessPrice;
    }

    public String getIndividualPrice() {
        return individualPrice;
    }

    public Integer getAssomi_id() {
        return assomiId;
    }

    public int getIsIms() {
        return isIms;
    }

    public ArrayList<Terms> getTerms() {
        return terms;
    }

    public DelayedData getDelayedData() {
        return delayedData;
    }
}
