/*
 * Holds a map position and view for serialization: latitude and longitude as boxed Doubles, zoom
 * and radius as primitive floats.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class GetHotSpotForLocation {
    @SerializedName("latitude")
    private Double latitude;
    @SerializedName("longitude")
    private Double longitude;
    /**
     * Primitive floats are always written, even as 0, while a null latitude or longitude would be
     * dropped under Gson's defaults.
     */
    @SerializedName("zoom")
    private float zoom;
    @SerializedName("radius")
    private float radius;

    public GetHotSpotForLocation(Double latitude, Double longitude, float zoom, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.radius = radius;
    }
}
