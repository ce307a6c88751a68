/*
 * Shows a Google map with two switchable layers, service centres and hotspots, and a slide-up
 * panel with details and actions for a tapped service centre. The map is requested asynchronously
 * in initViews, while the service-centre list is fetched over REST in onCreateView. Either can
 * finish first: fetched items are kept in mapItems and pushed into the ClusterManager by
 * applyDataToMap once googleMap exists. In hotspot mode, each camera idle re-queries hotspots for
 * the visible region, at most once per 3-second window. The static flags isGetServices,
 * isGetHotSpots and showHotSpots record the active tab and are shared by all instances;
 * newInstance resets them.
 */
package by.pribevia.mybeltelecom.fragments.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment;
import by.pribevia.mybeltelecom.rest.HotSpot;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.MapItem;
import by.pribevia.mybeltelecom.rest.models.ServiceCenterItem;
import by.pribevia.mybeltelecom.ui.BackPressedListener;
import by.pribevia.mybeltelecom.ui.ClusterMapServiceCenterRenderer;
import by.pribevia.mybeltelecom.ui.LocalizedTextView;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.patloew.rxlocation.RxLocation;
import com.transitionseverywhere.TransitionManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.OnErrorNotImplementedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class MapFragment extends BaseAnimatedFragment implements OnMapReadyCallback, BackPressedListener, View.OnClickListener {

    /**
     * DEF_ZOOM is the lowest zoom used when centring on the user, through Math.max with the
     * current zoom; BEL_ZOOM is both the minimum zoom preference and the country-wide view zoom.
     */
    public static final float DEF_ZOOM = 12f;
    public static final float CLUSTER_ZOOM = 17f;
    public static final float BEL_ZOOM = 6f;

    /**
     * Bundle key under which onSaveInstanceState stores isGetServices.
     */
    public static final String IS_GET_SERVICE = "isGetServices";

    /**
     * Fallback camera target, used when no user location is known yet.
     */
    private final LatLng BELARUS = new LatLng(53.8, 27.5);

    /**
     * Round location button; it is lifted by the panel's height while the panel is open and
     * returned to 0 by hideSlider.
     */
    public View userLocation;

    /**
     * Camera zoom captured each time applyDataToMap pushes items to the map.
     */
    public static float currentZoom;

    private ViewGroup mainContent;
    private TextView title;
    private TextView address;
    private TextView schedule;
    private TextView phone;
    private View call;
    private View cellRoute;
    private View cellApp;

    private View leftLine;
    private View rightLine;

    /**
     * Slide-up details panel; it is hidden by translating it down by its own height and then
     * setting it GONE, and "open" is tested by VISIBLE.
     */
    private View dragView;
    private GoogleMap googleMap;
    private ClusterMapServiceCenterRenderer render;

    /**
     * Makes the my-location listener move the camera only on the first fix.
     */
    private boolean isLocationWasShown = false;
    private LocalizedTextView charters;
    private LocalizedTextView hotspot;

    /**
     * True while the hotspot tab is active; onResume uses it to choose which layer to reload.
     */
    private static boolean isGetServices = false;
    /**
     * True when a hotspot-tab click should load hotspots; setHotspot clears it and a charters
     * click sets it again, so repeated hotspot clicks do not reload.
     */
    private static boolean isGetHotSpots = true;

    /**
     * Items of the active layer; getServices fetches only while this list is empty, so both tab
     * switches clear it first.
     */
    private ArrayList<MapItem> mapItems = new ArrayList<>();
    public static final String PACKAGE_GOOGLE_MAP = "com.google.android.apps.maps";
    public static final String PACKAGE_YANDEX_MAP = "ru.yandex.yandexnavi";

    private ClusterManager<MapItem> mClusterManager;
    /**
     * Non-null while a hotspot reload window is open; camera-idle events during that window skip
     * the fetch.
     */
    private Handler handlerHotSpot;
    public static boolean showHotSpots = false;
    /**
     * Coordinates of the last tapped service centre; 0 is treated as "none selected" by the
     * cellApp handler.
     */
    private float latService = 0f;
    private float lonService = 0f;
    /**
     * Pending location-to-route subscription, kept so a new route request can dispose the previous
     * one.
     */
    private Disposable routeDisposable;

    public MapFragment() {

    }

    /**
     * Resetting the static flags makes each new fragment start on the service-centre tab, with
     * hotspots loadable.
     */
    public static MapFragment newInstance() {
        showHotSpots = false;
        isGetServices = false;
        isGetHotSpots = true;
        return new MapFragment();
    }

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(getLayoutRes(), null);
        // The map request started here completes later in onMapReady, so getServices may deliver
        // items before or after the map exists.
        initViews(view);

        getServices();
        return view;
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.menu_map");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists which tab is active.
        outState.putBoolean(IS_GET_SERVICE, isGetServices);
    }


    @Override
    protected void initViews(View view) {
        mainContent = view.findViewById(R.id.main_content);
        title = view.findViewById(R.id.title);
        // These two ids are resolved through a different R class than the other views.
        address = view.findViewById(by.pribevia.my.R.id.address);
        schedule = view.findViewById(R.id.schedule);
        phone = view.findViewById(by.pribevia.my.R.id.phone);

        leftLine = view.findViewById(R.id.leftLine);
        rightLine = view.findViewById(R.id.rightLine);
        call = view.findViewById(R.id.call);
        cellRoute = view.findViewById(R.id.cellRoute);
        cellApp = view.findViewById(R.id.cellApp);

        dragView = view.findViewById(R.id.dragView);
        userLocation = view.findViewById(R.id.userLocation);

        charters = view.findViewById(R.id.charters);
        hotspot = view.findViewById(R.id.hotspot);


        // Animates the layout changes of mainContent that happen in the next frame.
        TransitionManager.beginDelayedTransition(mainContent);

        initGoogleMap();
        dragView.animate().translationY(dragView.getHeight());

        charters.setOnClickListener(this);
        hotspot.setOnClickListener(this);
        call.setOnClickListener(this);
        userLocation.setOnClickListener(this);
        cellRoute.setOnClickListener(this);
        cellApp.setOnClickListener(this);

        // Syncs the location button with the current permission state from the start.
        showHideCircleButton();
    }

    /**
     * Shows or hides the location button and the route cell depending on the location permission state.
     */
    public void showHideCircleButton() {
        if (userLocation != null) {
            // When "never ask again" was recorded but permission has since been granted, the flag
            // is cleared and the button is shown. If permission is still missing, the button and
            // the route cell are hidden.
            if (UserStorage.getInstance(getBaseActivity()).getPermissionStateNeverAskAgain()) {
                if (!Utils.checkLocationPermission(getBaseActivity())) {
                    userLocation.setVisibility(View.GONE);
                    hideCreateRouteCell();
                } else {
                    UserStorage.getInstance(getBaseActivity()).setPermissionNeverAskAgain(false);
                    userLocation.setVisibility(View.VISIBLE);
                    showCreateRouteCell();
                }
            } else {
                userLocation.setVisibility(View.VISIBLE);
                showCreateRouteCell();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so isBackCanBePressed is consulted only for the visible
        // map; onStop unregisters it.
        getBaseActivity().setBackPressedListener(this);
        getBaseActivity().getNavigationView().setCheckedItem(R.id.map);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume usually comes before onMapReady, so nothing is reloaded then; the
        // initial service centres come from getServices in onCreateView.
        if (mClusterManager != null && googleMap != null) {
            if (isGetServices) {
                setHotspot();
            } else {
                setCharters();
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        getBaseActivity().setBackPressedListener(null);
        hideSlider();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call:
                // The tag is the ServiceCenterItem stored by applyDataForSlideView.
                ServiceCenterItem serviceCenterItem = (ServiceCenterItem) v.getTag();
                if (!TextUtils.isEmpty(serviceCenterItem.getPhones())) {
                    String pHone = serviceCenterItem.getPhones();
                    // Phones are comma-separated and only the first is dialled, e.g. "111,222"
                    // dials tel:111. A string of commas only, such as ",", splits to an empty
                    // array and returns early.
                    String[] phoneParse = pHone.split(Pattern.quote(","));
                    if (phoneParse.length == 0) {
                        return;
                    }
                    pHone = phoneParse[0];
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + pHone));
                    startActivity(intent);
                }
                break;
            case R.id.charters:
                // Disables both tabs and re-enables only hotspot after 500 ms, so the active tab
                // stays unclickable.
                disableTopButtons(charters, hotspot);
                isGetHotSpots = true;
                // Service centres are reloaded only when switching away from the hotspot layer.
                if (isGetServices) {
                    setCharters();
                }
                break;
            case R.id.hotspot:
                //исчезает окно с адресом, графиком, телефоном
                hideSlider();
                disableTopButtons(hotspot, charters);
                // Marks the hotspot tab active before setHotspot, so onResume later restores this
                // layer.
                isGetServices = true;
                if (isGetHotSpots) {
                    try {
                        setHotspot();
                        showHideCircleButton();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.cellApp: {
                try {
                    // Without a selected service centre there is no destination to show.
                    if (latService == 0 || lonService == 0) {
                        showToastMessage(getStringForLayoutByKey("unknown_error"));
                        return;
                    }
                    // Locale.ENGLISH forces a decimal point, e.g. 53.9 and 27.56 give
                    // "geo:0,0?q=53.900000,27.560000+" followed by the panel's address text.
                    String geoUri = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f+%s", latService, lonService, address.getText().toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.userLocation:
                //исчезает окно с адресом, графиком, телефоном
                hideSlider();
                if (googleMap != null) {
                    // checkPermissionToShowLocation dereferences googleMap, so it waits for
                    // onMapReady.
                    checkPermissionToShowLocation();
                }
                break;
            case R.id.cellRoute:
                if (Utils.checkLocationPermission(getBaseActivity())) {
                    openCreateRoute();
                } else {
                    // This request code differs from the one used for showing the location, so the
                    // permission result can tell the two apart.
                    Utils.requestPermission(getBaseActivity(), Utils.REQUEST_CODE_CREATE_ROUTE);
                }
                break;
        }
    }

    public void openCreateRoute() {
        try {
            // Gets the user's position as the first reverse-geocoded address from high-accuracy
            // updates, then opens a route to latService/lonService. It uses the PACKAGE_YANDEX_MAP
            // navigator when installed, otherwise Google Maps.
            final LocationManager finalManager = (LocationManager) getBaseActivity().getSystemService(Context.LOCATION_SERVICE);
            RxLocation rxLocation = new RxLocation(getBaseActivity());
            LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Only one route lookup runs at a time; repeated taps cancel the earlier one.
            if (routeDisposable != null) {
                routeDisposable.dispose();
            }
            // Each location update is reverse-geocoded, and firstElement ends the subscription
            // after the first address, which stops the updates.
            routeDisposable = rxLocation.location().updates(request)
                    .flatMap(location -> rxLocation.geocoding().fromLocation(location).toObservable())
                    .doOnError(Throwable::printStackTrace)
                    .firstElement()
                    .subscribe(address -> {
                                // The GPS provider is checked only after a fix has been obtained;
                                // when it is off, a toast replaces the route.
                                if (finalManager != null && !finalManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    showToastMessage(getStringForLayoutByKey("mobile.err_gps"));
                                } else {
                                    // The result can arrive after the fragment is detached, when
                                    // startActivity would fail.
                                    if (isAdded()) {
                                        double currentLatitude = address.getLatitude();
                                        double currentLongitude = address.getLongitude();
                                        if (!isYandexInstalled()) {
                                            // Example: current 53.9, 27.56 and service 52.1, 23.7
                                            // give saddr=53.9,27.56&daddr=52.1,23.7, opened with
                                            // the Google Maps package.
                                            String uri = "http://maps.google.com/maps?saddr=" + currentLatitude + "," + currentLongitude + "&daddr=" + latService + "," + lonService;
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                            intent.setPackage(PACKAGE_GOOGLE_MAP);
                                            startActivity(intent);
                                        } else {
                                            // Only the destination is passed as lat_to/lon_to; the
                                            // geocoded current position is not part of this URI.
                                            String uri = "yandexnavi" + "://" + "build_route_on_map" + "?" + "lat_to=" + latService + "&" + "lon_to=" + lonService;
                                            Intent yandex = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                            yandex.setPackage(PACKAGE_YANDEX_MAP);
                                            startActivity(yandex);
                                        }
                                    }
                                }
                            },
                            Throwable::printStackTrace,
                            () -> System.out.println("onComplete should never be printed!")
                    );
        } catch (OnErrorNotImplementedException | SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            showToastMessage(getStringForLayoutByKey("unknown_error"));
        }
    }

    public boolean isGoogleMapsInstalled() {
        // getApplicationInfo throws NameNotFoundException when the package is absent, which is the
        // only way false is returned.
        boolean mapInstalled = false;
        try {
            getMainActivity().getPackageManager().getApplicationInfo(PACKAGE_GOOGLE_MAP, 0);
            mapInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            mapInstalled = false;
        }
        return mapInstalled;
    }

    public boolean isYandexInstalled() {
        boolean mapInstalled = false;
        try {
            getMainActivity().getPackageManager().getApplicationInfo(PACKAGE_YANDEX_MAP, 0);
            mapInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            mapInstalled = false;
        }
        return mapInstalled;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map screen uses a black back icon and black title.
        changeBackButtonImage(R.drawable.ic_left_menu_black);
        getBaseActivity().setTitleColorBlack();
    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Zoom is bounded between BEL_ZOOM (6) and 17.95.
        this.googleMap.setMaxZoomPreference(17.95f);
        this.googleMap.setMinZoomPreference(BEL_ZOOM);
        // After reclustering on each camera idle in hotspot mode, a reload starts only when
        // handlerHotSpot is null. The posted runnable schedules the reset 3000 ms later, so e.g.
        // three pans within two seconds cause one request. Passing true keeps overlays and
        // suppresses the progress dialog. Tabs are re-locked on every idle.
        mClusterManager = new ClusterManager<MapItem>(getBaseActivity(), googleMap) {
            @Override
            public void onCameraIdle() {
                try {
                    mClusterManager.cluster();
                    if (showHotSpots) {
                        if (handlerHotSpot == null) {
                            handlerHotSpot = new Handler();
                            getDataForHotSpots(true);
                            handlerHotSpot.post(() -> {
                                if (handlerHotSpot != null) {
                                    handlerHotSpot.postDelayed(() -> handlerHotSpot = null, 3000);
                                }
                            });
                        }
                        disableTopButtons(hotspot, charters);
                    } else {
                        disableTopButtons(charters, hotspot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Groups markers by on-screen distance, recomputed at every cluster() call.
        mClusterManager.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm<MapItem>());

        mClusterManager.setRenderer(render = new ClusterMapServiceCenterRenderer(getMainActivity(), googleMap, mClusterManager) {
            @Override
            protected boolean shouldRenderAsCluster(Cluster<MapItem> cluster) {
                return super.shouldRenderAsCluster(cluster);
            }
        });

        // Clustering updates and marker taps only work while the ClusterManager receives these map
        // events.
        this.googleMap.setOnCameraIdleListener(mClusterManager);
        this.googleMap.setOnMarkerClickListener(mClusterManager);
        // Hotspot taps are ignored. A service-centre tap fills and opens the panel, stores the
        // destination and pans the map. Returning true consumes the tap, so the map's default
        // marker handling does not run.
        mClusterManager.setOnClusterItemClickListener(item -> {
            try {
                if (!item.isHotSpot()) {
                    applyDataForSlideView((ServiceCenterItem) item);
                    dragView.setVisibility(View.VISIBLE);
                    dragView.animate().translationY(0f);
                    showHideCircleButton();
                    if (userLocation.getVisibility() == View.VISIBLE) {
                        // The 300 ms delay lets the panel be laid out, so getHeight returns its
                        // real height when lifting the location button.
                        new Handler().postDelayed(() -> {
                            float translation = dragView.getHeight();
                            userLocation.animate().translationY(-translation);
                        }, 300);
                    }
                    latService = ((ServiceCenterItem) item).getLatitude();
                    lonService = ((ServiceCenterItem) item).getLongitude();
                    float deltaCluster = Utils.getValueForCluster(googleMap.getCameraPosition().zoom);
                    // The target is moved south by a zoom-dependent delta, so the tapped marker
                    // appears above the centre, clear of the panel.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latService - deltaCluster, lonService)), 1000, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
        // Reserves 120 dp at the top of the map, which shifts the camera's centre point and map UI
        // down accordingly.
        this.googleMap.setPadding(0, (int) Utils.convertDpToPixel(120, requireContext()), 0, 0);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Initial country view at zoom 6, equal to BEL_ZOOM.
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(BELARUS, 6f));
        // Tapping empty map closes the panel and re-syncs the location button.
        googleMap.setOnMapClickListener(latLng -> {
            try {
                showHideCircleButton();
                hideSlider();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Either enables the my-location layer or starts the permission request.
        checkPermissionToShowLocation();

        googleMap.setOnMyLocationChangeListener(myLocation -> {
            try {
                LatLng myLatLng = new LatLng(myLocation.getLatitude(),
                        myLocation.getLongitude());
                if (googleMap != null && !isLocationWasShown) {
                    isLocationWasShown = true;
                    // Example: a first fix at zoom 6 animates to zoom 12; at zoom 15 the zoom
                    // stays 15.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, Math.max(googleMap.getCameraPosition().zoom, DEF_ZOOM)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Items that arrived before the map was ready are added now.
        applyDataToMap();
    }

    /**
     * The panel slides down at once but turns GONE only 200 ms later, after the slide; the
     * location button returns to its resting position.
     */
    private void hideSlider() {
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            dragView.animate().translationY(dragView.getHeight());

            new Handler().postDelayed(() -> dragView.setVisibility(View.GONE), 200);
            userLocation.animate().translationY(0f);
        }
    }

    /**
     * Has an effect only while the panel is visible, so showHideCircleButton is called again after
     * the panel opens in the item-click handler.
     */
    public void hideCreateRouteCell() {
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            cellRoute.setVisibility(View.GONE);
        }
    }

    public void showCreateRouteCell() {
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            cellRoute.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Boolean isBackCanBePressed() {
        // While the panel is open, back closes it, and false tells the activity not to handle the
        // press.
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            hideSlider();
            showHideCircleButton();
            return false;
        }
        return true;
    }

    public void checkPermissionToShowLocation() {
        try {
            // Without permission it requests it with REQUEST_CODE_SET_LOCATION, which differs from
            // the route request code. With permission it enables the location layer and centres on
            // a known fix.
            if (!Utils.checkLocationPermission(getBaseActivity())) {
                Utils.requestPermission(getBaseActivity(), Utils.REQUEST_CODE_SET_LOCATION);
            } else {
                googleMap.setMyLocationEnabled(true);
                // Computed before any fallback move, so the later onMapLoaded centring uses the
                // zoom from the time of this call, at least DEF_ZOOM.
                float curZoom = Math.max(googleMap.getCameraPosition().zoom, DEF_ZOOM);
                if (googleMap.getMyLocation() != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude()), curZoom));
                } else {
                    // With no fix yet, it shows the country view and retries centring once the map
                    // has loaded.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(BELARUS, BEL_ZOOM));
                    googleMap.setOnMapLoadedCallback(() -> {
                        if (googleMap.getMyLocation() != null) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude()), curZoom));
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to service centres: it updates the flags and tab styling, removes every marker and
     * refetches. mapItems must be emptied before getServices, which fetches only when the list is
     * empty.
     */
    private void setCharters() {
        try {
            isGetServices = false;
            showHotSpots = false;
            charters.setTextColor(Color.BLACK);
            hotspot.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorGrey));
            leftLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            rightLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            mapItems.clear();
            mClusterManager.clearItems();
            googleMap.clear();
            getServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to hotspots: same clearing as setCharters, then an explicit load, which clears
     * overlays and may show the progress dialog.
     */
    private void setHotspot() {
        try {
            isGetHotSpots = false;
            showHotSpots = true;
            hotspot.setTextColor(Color.BLACK);
            charters.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorGrey));
            rightLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            leftLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            mapItems.clear();
            mClusterManager.clearItems();
            googleMap.clear();
            getDataForHotSpots(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both views are disabled; only the second is re-enabled after 500 ms, and the first stays
     * disabled until it is passed as the second view in a later call.
     */
    private void disableTopButtons(View disableView1, View disableView2) {
        disableView1.setClickable(false);
        disableView2.setClickable(false);
        disableView2.setEnabled(false);
        disableView1.setEnabled(false);
        new Handler().postDelayed(() -> {
            disableView2.setClickable(true);
            disableView2.setEnabled(true);
        }, 500);
    }

    /**
     * Before onMapReady this does nothing, and onMapReady pushes the kept items later. The whole
     * list is added, so callers empty the ClusterManager first to avoid duplicate markers.
     */
    private void applyDataToMap() {
        try {
            if (googleMap != null) {
                mClusterManager.addItems(mapItems);
                currentZoom = googleMap.getCameraPosition().zoom;
                mClusterManager.cluster();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initGoogleMap() {
        // Without Play services no map is requested, so onMapReady never runs and an error dialog
        // is shown instead.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseActivity());
        if (status == ConnectionResult.SUCCESS) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        } else {
            int requestCode = 0;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getBaseActivity(), requestCode);
            dialog.show();
        }
    }

    private void getServices() {
        // Skips the request when items are already held, e.g. the hotspot layer, or service
        // centres loaded earlier.
        if (mapItems.isEmpty()) {
            enqueue(getClient().serviceCenters(), new RestFactory.CallbackResponse<ArrayList<ServiceCenterItem>>() {
                @Override
                public void result(ArrayList<ServiceCenterItem> serviceCenterItems) {
                    cancelProgressDialog();
                    // Results are appended and pushed to the map, if one exists yet.
                    mapItems.addAll(serviceCenterItems);
                    applyDataToMap();
                }
            });
        }
    }

    /**
     * Queries hotspots around the camera centre. The radius is the centre-to-north-east-corner
     * distance in km, e.g. 15000 m gives 15. For explicit loads, existing map overlays are cleared first.
     */
    private void getDataForHotSpots(final boolean isIdle) {
        // Explicit tab loads clear overlays at once, while idle-triggered reloads keep the current
        // markers until new data arrives.
        if (!isIdle) {
            googleMap.clear();
        }
        // Location objects are built only to use distanceTo, which returns metres.
        Location location1 = new Location("");
        location1.setLatitude(googleMap.getCameraPosition().target.latitude);
        location1.setLongitude(googleMap.getCameraPosition().target.longitude);
        Location location2 = new Location("");
        location2.setLongitude(googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
        location2.setLatitude(googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude);
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("latitude", googleMap.getCameraPosition().target.latitude);
        fields.put("longitude", googleMap.getCameraPosition().target.longitude);
        fields.put("zoom", googleMap.getCameraPosition().zoom);
        // distance from the centre to the north-east corner, in kilometres
        fields.put("radius", location1.distanceTo(location2) / 1000);
        enqueue(getClient().getHotSpot(fields), new RestFactory.CallbackResponse<ArrayList<HotSpot>>() {
            @Override
            public void result(ArrayList<HotSpot> hotSpots) {
                cancelProgressDialog();
                // Each response is the full set for the queried region, so it replaces the
                // previous items instead of adding to them.
                mapItems.clear();
                mClusterManager.clearItems();
                mapItems.addAll(hotSpots);
                applyDataToMap();
            }

            @Override
            public void showProgressDialogCallback() {
                // Idle-triggered reloads run while the user pans, so their progress dialog is
                // suppressed.
                if (!isIdle) {
                    super.showProgressDialogCallback();
                }
            }
        });
    }

    private void applyDataForSlideView(ServiceCenterItem serviceCenterItem) {
        title.setText(serviceCenterItem.getName());
        address.setText(serviceCenterItem.getAddress());
        // Read back by the call button handler to dial this centre.
        call.setTag(serviceCenterItem);

        if (serviceCenterItem.getSchedule() != null && !serviceCenterItem.getSchedule().isEmpty()) {
            final StringBuilder s = new StringBuilder();
            for (String days : serviceCenterItem.getSchedule()) {
                // Each schedule line ends with " \n", e.g. ["Mon-Fri 9-18", "Sat 10-15"] gives
                // "Mon-Fri 9-18 \nSat 10-15 \n".
                s.append(days).append(" \n");
            }
            schedule.setVisibility(View.VISIBLE);
            schedule.setText(s.toString());
        } else {
            schedule.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(serviceCenterItem.getPhones())) {
            String pHone = serviceCenterItem.getPhones();
            String[] phoneParse = pHone.split(Pattern.quote(","));
            final StringBuilder s = new StringBuilder();
            for (String phones : phoneParse) {
                s.append(phones).append(" \n");
            }
            // Each part adds " \n", so s is empty only when the split gives no parts, as for ",",
            // and then the phone row and call button are hidden.
            if (s.toString().isEmpty()) {
                phone.setVisibility(View.GONE);
                call.setVisibility(View.GONE);
            } else {
                phone.setText(s.toString());
                phone.setVisibility(View.VISIBLE);
                call.setVisibility(View.VISIBLE);
            }
        } else {
            phone.setVisibility(View.GONE);
            call.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_map;
    }
}
