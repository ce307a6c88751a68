/*
 * Holds a service centre parsed from JSON by Gson and puts it on the map through MapItem.
 * getPosition builds the map point from the stored latitude and longitude, and the item always
 * reports that it is not a hotspot.
 */
package by.pribevia.mybeltelecom.rest.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Service centre shown on the map. phones is one string with the numbers separated by commas.
 */
public class ServiceCenterItem implements MapItem {

    @SerializedName("name")
    private String name;

    @SerializedName("address")
    private String address;

    @SerializedName("phones")
    private String phones;

    @SerializedName("schedule")
    private List<String> schedule;

    @SerializedName("latitude")
    private Float latitude;

    @SerializedName("longitude")
    private Float longitude;

    @Override
    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhones() {
        return phones;
    }

    public List<String> getSchedule() {
        return schedule;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    @Override
    public LatLng getPosition() {
        // A new LatLng is built on each call, with the float coordinates widened to the doubles
        // that LatLng takes.
        return new LatLng(latitude, longitude);
    }

    @Override
    public boolean isHotSpot() {
        // There is no JSON field for this flag, so every service centre is marked as not a
        // hotspot.
        return false;
    }

    /**
     * A service centre has no network name.
     */
    @Override
    public String getSsid() {
        return null;
    }
}
