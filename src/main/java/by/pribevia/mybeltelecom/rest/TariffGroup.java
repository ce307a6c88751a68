package by.pribevia.mybeltelecom.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Tariff group (category), also the group of an application's tariff. Serializable because it is
 * put into fragment arguments. name doubles as the icon and contact-name key.
 */
public class TariffGroup implements Serializable {

    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Passed on as the service id of a new-service order; without it the group offers no tariffs.
     */
    @SerializedName("assomi_id")
    private String assomiId;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAssomiId() {
        return assomiId;
    }
}
