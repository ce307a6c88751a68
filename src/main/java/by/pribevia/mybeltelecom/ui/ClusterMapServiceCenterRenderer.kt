/*
 * Draws map items and their clusters with the Google Maps clustering library, and shows a marker's
 * info window when it is tapped. One icon generator is shared by clusters and by hot-spot items
 * without an SSID. Its content view is an inflated layout, and the text view in that layout is
 * rewritten before each makeIcon call, so the text must be set before the icon is made. Cluster
 * thresholds read the static showHotSpots and currentZoom values of MapFragment.
 */
package by.pribevia.mybeltelecom.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.main.MapFragment
import by.pribevia.mybeltelecom.rest.models.MapItem
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator

open class ClusterMapServiceCenterRenderer(
    context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<MapItem>
) : DefaultClusterRenderer<MapItem>(context, map, clusterManager), GoogleMap.OnMarkerClickListener {
    /**
     * Returning true consumes the tap, so the map's default marker-click behaviour is skipped once
     * the info window is shown.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        try {
            marker.showInfoWindow()
        } catch (e: Exception) {
            e.message
        }
        return true
    }

    private val clusterIconGenerator = IconGenerator(context)
    private val clusterText: TextView
    /**
     * A group is drawn as one cluster only at zoom 17 or lower. It needs 5 items with hot spots
     * hidden, or 10 with them shown. For example, 7 items at zoom 16 form a cluster only while hot
     * spots are hidden, and at zoom 18 every item is drawn alone.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<MapItem>): Boolean {
        return if (!MapFragment.showHotSpots) {
            cluster.size >= 5 && MapFragment.currentZoom <= 17f
        } else {
            cluster.size >= 10 && MapFragment.currentZoom <= 17f
        }
    }

    override fun onBeforeClusterItemRendered(item: MapItem, markerOptions: MarkerOptions) {
        try {
            if (item.isHotSpot) {

                markerOptions.title(item.name)
                // A hot spot without an SSID shows its name as text in a generated icon. Hot spots
                // with an SSID, and all other items, use the marker drawable.
                if (item.ssid == null) {
                    clusterText.text = item.name
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon()))
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                }
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
            }
            markerOptions.position(item.position)
            // Anchors the bottom centre of the pin at the item's position.
            markerOptions.anchor(0.5f, 1.0f)
        } catch (e: Exception) {
            e.message
        }

    }

    override fun onBeforeClusterRendered(cluster: Cluster<MapItem>, markerOptions: MarkerOptions) {
        try {
            clusterText.text = cluster.size.toString()
            // Both makeIcon calls render the count text set just above. The cluster icon is
            // centred on its position rather than hanging from it.
            if (clusterIconGenerator.makeIcon() != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon()))
                markerOptions.anchor(0.5f, 0.5f)
            }
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * Inflates the pin layout once, and its text view is reused for every generated icon.
     */
    init {
        val customServiceMarker =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.cluster_servive_pin,
                null
            )
        clusterText = customServiceMarker.findViewById(R.id.textMarker)
        clusterIconGenerator.setContentView(customServiceMarker)

        try {
            // A transparent background makes the generated icon show only the inflated layout.
            clusterIconGenerator.setBackground(context.getDrawable(android.R.color.transparent))
        } catch (e: Exception) {
            e.message
        }
    }
}
