/*
 * Adds hotspot flag, name and SSID accessors to the clustering library's ClusterItem.
 */
package by.pribevia.mybeltelecom.rest.models;

import com.google.maps.android.clustering.ClusterItem;

public interface MapItem extends ClusterItem {

    boolean isHotSpot();
    String getName();
    String getSsid();
}
