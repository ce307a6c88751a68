/*
 * Holds one Wi-Fi hot-spot record read from JSON and presents it as a map item.
 */
package by.pribevia.mybeltelecom.rest;

import by.pribevia.mybeltelecom.rest.models.MapItem;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class HotSpot implements MapItem {
    @SerializedName("ssid")
    private String ssid;

    @SerializedName("distance")
    private Float distance;

    @SerializedName("count")
    private Integer count;

    @SerializedName("latitude")
    private Float lat;

    @SerializedName("longitude")
    private Float lng;

    /**
     * Set on the first getLatLng call and reused after that.
     */
    private LatLng latLng;

    @Override
    public String getSsid() {
        return ssid;
    }

    public Float getDistance() {
        return distance;
    }

    public Integer getCount() {
        return count;
    }

    public Float getLat() {
        return lat;
    }

    public Float getLng() {
        return lng;
    }

    public LatLng getLatLng() {
        // Requires lat and lng to be present, because the Float fields are unboxed here and a null
        // would throw.
        if (latLng == null) {
            latLng = new LatLng(lat, lng);
        }
        return latLng;
    }

    @Override
    public String getName() {
        // Falls back to the count as text. For example, a null ssid with count 5 gives "5", and a
        // null count as well gives "null".
        return ssid == null ? String.valueOf(getCount()) : ssid;
    }

    @Override
    public LatLng getPosition() {
        return getLatLng();
    }

    @Override
    public boolean isHotSpot() {
        return true;
    }
}
