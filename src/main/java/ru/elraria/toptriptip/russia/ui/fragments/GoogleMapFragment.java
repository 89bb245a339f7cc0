/*
 * Shows the guide's objects, routes and events as markers and blue route lines on a Google map,
 * with a text search, a tag filter menu and a three-state location button. onCreateView loads and
 * sorts the guide data on a background scheduler, then on the UI thread wires the search list,
 * filter menu and route buttons and calls initGoogleMap; onMapReady places the camera and calls
 * updateObjectsAndMarkersOnMap, which clears the map and streams marker icons from the background
 * back to the UI thread. The shared state is searchIndex, the active filter set in the app
 * settings, the marker and polyline collections, and focus. The location button cycles OFF, ON and
 * ACTIVE: ON centres the camera once on the last known fix, and ACTIVE follows location updates
 * and turns the camera with the compass sensors.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.yandex.metrica.YandexMetrica;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.MapRegions;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.ObjAdapter;
import ru.elraria.toptriptip.russia.ui.adapters.SimpleLayoutAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.ui.widgets.ExtendCheckBox;
import ru.elraria.toptriptip.russia.ui.widgets.PhoneDirectionSector;
import ru.elraria.toptriptip.russia.ui.widgets.SlideMenuLayout;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.GoogleMapUtils;
import ru.elraria.toptriptip.russia.utils.Utils;

/**
 * The fragment is its own marker-click, Play services connection, my-location-button and sensor
 * listener, so it registers itself with the map, the API client and the SensorManager.
 */
public class GoogleMapFragment extends BaseFragment implements
        GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener,
        SensorEventListener {
    public static final int DURATION_ANIMATION_SHOW_DETAIL = 1000;
    public static final float ALPHA_START = 0.0f;
    public static final float ALPHA_END = 1.0f;
    public static final int ZOOM_DOWN = 19;
    /**
     * Holds the id of each filter tag in filterTags order and is passed to Utils.getMarkerIcon; it
     * is static, so it is shared by all instances and rewritten by every onCreateView.
     */
    static int[] orderList;
    /**
     * Holds the data-load task and the icon streams; onDestroyView and onDestroy clear it, which
     * disposes everything still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    // The icon stream of the last redraw, dropped when the next redraw starts.
    private Disposable iconsStream;
    float lastZoomLevel;
    boolean needFirstZoom;
    boolean zoomTapped;
    private View view;
    private SimpleLayoutAdapter<GuideObject> adapter;
    /**
     * Filter tags from the guide data; each one becomes a row in the inner filter menu, and their
     * order fixes orderList.
     */
    private ArrayList<Tag> filterTags;
    /**
     * Every object, route and event, each group sorted by order; it is filled on a background
     * thread and read by search, the filter menu and getMapObj only after loading completes.
     */
    private ArrayList<GuideObject> searchIndex;
    private View searchContent;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private SlideMenuLayout innerMenu;
    /**
     * The object the camera centres on and whose info window opens; it comes from the arguments or
     * from a search pick, and null means fit every map object.
     */
    private GuideObject focus;
    private boolean mapActive = false;
    private boolean dataLoaded = false;
    /**
     * The scaled icon of each object in the current redraw; an entry can be null when scaling
     * failed, and it is emptied at the start of each redraw.
     */
    private HashMap<GuideObject, Bitmap> guideObjectIconMap = new HashMap<>();
    /**
     * Handed to Utils.getMarkerIcon on every redraw and kept across redraws for the life of the
     * view.
     */
    private HashMap<String, Bitmap> iconsCache;
    private int updatePass = 0;
    /**
     * Objects whose route was drawn in the current redraw; redrawAllRoutes rebuilds polylines from
     * this list after the routes were hidden, because hiding removes only the polylines.
     */
    private ArrayList<GuideObject> objectsWithRoute = new ArrayList<>();
    /**
     * Every route polyline currently on the map, so clearAllRoutes can remove them all.
     */
    private ArrayList<Polyline> allPolylines = new ArrayList<>();
    private GetItemPositionListener mListener = null;
    private static boolean isAnimation = true;
    private Bitmap bitmapMapWindow = null;
    /**
     * The marker of each object on the map; it is used to remove markers on redraw and to open the
     * info window of a searched object.
     */
    private HashMap<GuideObject, Marker> allObjectsWithMarkers = new HashMap<>();
    /**
     * State of the follow button, advanced one step per tap (OFF to ON to ACTIVE to OFF) and reset
     * to OFF in onPause.
     */
    private GeopositionStatus geopositionStatus = GeopositionStatus.OFF;
    private GoogleApiClient googleApiClient;
    private FusedLocationProviderClient fusedLocationClient;
    private ImageView followButton;
    private int currentLocationZoom = 18;
    private int followLocationZoom = 18;
    /**
     * Newest fix from the follow callback; both sensor handlers skip turning the camera while it
     * is null.
     */
    private Location currentLocation;
    private SensorManager sensorManager;
    /**
     * Chosen by getEnableSensor when following starts; onSensorChanged routes events by it.
     */
    private SensorType curSensorType = SensorType.NONE;
    /**
     * getRotationMatrixFromVector accepts a 9- or 16-element array; getOrientation reads the
     * rotation matrix and writes azimuth, pitch and roll into the first three slots of
     * orientationRV.
     */
    private float[] rotationMatrixRV = new float[16];
    private float[] orientationRV = new float[9];
    private float degreesFloatRV;
    /**
     * Last bearing applied to the camera from the rotation vector; a new reading must differ from
     * it by more than deltaDegreesRV (3) before the camera turns.
     */
    private int currentRotationInDegreesRV = 0;
    private int deltaDegreesRV = 3;
    /**
     * Latest accelerometer and magnetometer readings; the two flags below stay false until each
     * sensor has reported once, and both are needed for a rotation matrix.
     */
    private float[] gravityDataAM = new float[3];
    private float[] geomagneticDataAM = new float[3];
    private boolean hasGravityDataAM = false;
    private boolean hasGeomagneticDataAM = false;
    /**
     * Last averaged bearing applied from the accelerometer and magnetometer; a change must exceed
     * deltaDegreesAM (5) degrees.
     */
    private int currentRotationInDegreesAM = 0;
    private double rotationInDegreesAM;
    private int deltaDegreesAM = 5;
    private PhoneDirectionSector directionSector;
    private LocationCallback followLocationCallback;

    private Sensor rotationVectorSensor;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;
    /**
     * Counts samples collected into degreesDataAM; at 50 they are averaged and the window restarts
     * empty.
     */
    private int sensorCountAM = 0;
    private ArrayList<Integer> degreesDataAM = new ArrayList<>();
    private LocationRequest locationRequest;
    private ImageView mapRouteOpen;
    private ImageView mapRouteClose;
    /**
     * Created empty in onCreateView; getMapObj always moves its objects to the front of the map
     * list.
     */
    private ArrayList<GuideObject> routeObjs;
    private ProgressDialog mapInitializingDialog;

    /**
     * The focus object travels as a parcelable under "focus" and is read back in onCreate.
     */
    public static GoogleMapFragment newInstance(GuideObject focus) {
        GoogleMapFragment screenGoogleMap = new GoogleMapFragment();
        Bundle extras = new Bundle();
        extras.putParcelable("focus", focus);
        screenGoogleMap.setArguments(extras);
        return screenGoogleMap;
    }

    /**
     * With a focus object, needFirstZoom is set and isAnimation cleared; the SensorManager is null
     * when no activity is attached, so getEnableSensor and followCurrentLocation fetch it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            focus = getArguments().getParcelable("focus");
        }
        if (focus != null) {
            needFirstZoom = true;
            isAnimation = false;
        }

        if (getActivity() != null) {
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        } else {
            sensorManager = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the data-load completion below looks up views long after this
        // method has returned.
        view = inflater.inflate(R.layout.screen_google_map, container, false);
        new HamburgerMenuDelegate(view, getActivity()).init();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setMenuOpenZoneEnabled(false);
            ((MainActivity) getActivity()).setActiveMenuItem(R.id.menu_all_on_map);
        }
        filterTags = App.getApp().getGuideData().getFilterTags();
        // orderList[i] is the id of filterTags[i], so the array matches the filter order exactly.
        orderList = new int[filterTags.size()];

        for (int i = 0; i < filterTags.size(); i++) {
            orderList[i] = filterTags.get(i).getId();
        }
        directionSector = view.findViewById(R.id.direction_sector);
        searchContent = view.findViewById(R.id.search_container);
        ((TextView) view.findViewById(R.id.title)).setText(App.getApp().getGuideString("map_caption_label"));

        innerMenu = view.findViewById(R.id.menu_inner);
        View innerDim = view.findViewById(R.id.inner_dim);
        View innerContent = view.findViewById(R.id.inner_content);
        // pos is 1 minus the share of the slide range covered: at offset 0 pos is 1, content
        // scales to 0.9, the dim is opaque and the main menu is disabled; at an offset equal to
        // the full range pos is 0, scale 1 and the dim is hidden.
        innerMenu.setOnSlideChangeListener((layout, slideOffset) -> {
            float pos = 1.f - Math.abs(slideOffset) * 1.f / (layout.getMaxSlide() - layout.getMinSlide());
            float scale = 1 - pos * 0.1f;
            // Snaps near-full scale to exactly 1 so the content ends unscaled rather than at
            // 0.99-something.
            if (scale > 0.99f) scale = 1;
            innerContent.setScaleX(scale);
            innerContent.setScaleY(scale);
            if (pos > 0.99f) pos = 1;
            // Snaps tiny positions to 0 so the dim fully hides and the main menu becomes enabled
            // again at the end of the slide.
            if (pos < 0.05) pos = 0;
            innerDim.setAlpha(pos);
            innerDim.setVisibility(pos > 0.05f ? View.VISIBLE : View.GONE);
            ((MainActivity) getActivity()).getMenu().setEnabled(pos < 0.05f);
        });
        innerDim.setOnClickListener(v -> {
            if (innerMenu.isExpanded()) innerMenu.collapse();
        });
        view.findViewById(R.id.btn_menu_inner).setOnClickListener(v -> innerMenu.expand());
        searchIndex = new ArrayList<>();
        followButton = view.findViewById(R.id.map_follow);
        iconsCache = new HashMap<>();
        routeObjs = new ArrayList<>();

        view.findViewById(R.id.btn_menu_inner).setVisibility(View.GONE); // прячем до загрузки данных
        // Runs on the background scheduler; sortByOrder sorts the lists returned by the guide data
        // in place, then appends them to searchIndex as objects, then routes, then events.
        Completable.fromAction(() -> {
            searchIndex.addAll(sortByOrder(App.getApp().getGuideData().getObjects()));
            searchIndex.addAll(sortByOrder(App.getApp().getGuideData().getRoutes()));
            searchIndex.addAll(sortByOrder(App.getApp().getGuideData().getEvents()));
            // Load tags
            for (GuideObject obj : searchIndex) {
                // The order of each tagged object is replaced by the in-parent order of its first
                // tag; the sort above ran before this, so searchIndex keeps the earlier order, and
                // getMapObj sorts again with the new values.
                obj.setTags(App.getApp().getGuideData().getObjTags(obj));
                if (obj.getTags().size() > 0) {
                    obj.setOrder(App.getApp().getGuideData().getTag(obj.getTags().get(0).getTagId()).getInParentOrder());
                }
            }
        })//
                .subscribeOn(AppSchedulers.INSTANCE.bg())//
                .observeOn(AppSchedulers.INSTANCE.ui())//
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so that onDestroyView cancels loading when the view goes away
                        // before it finishes.
                        disposables.add(d);
                    }

                    @Override
                    public void onComplete() {
                        // Runs on the UI thread only after loading succeeded, so search, filters
                        // and markers all read a complete searchIndex; initGoogleMap runs last,
                        // which means the map is requested only after data exists.
                        dataLoaded = true;
                        view.findViewById(R.id.btn_menu_inner).setVisibility(View.VISIBLE);
                        final EditText edit = view.findViewById(R.id.searchText);
                        final ListView list = view.findViewById(R.id.list);
                        // Starts with no data; each row shows the localized "shortName", falling
                        // back to the default name.
                        adapter = new SimpleLayoutAdapter<GuideObject>(null, R.layout.map_search_list_item) {
                            @Override
                            public void update(GuideObject o, View v) {
                                ((TextView) v).setText(Utils.getLocalized(
                                        App.getApp().getSettings().getLocale(),
                                        "shortName",
                                        o.getContent(),
                                        o.getDefaultName()
                                ));
                            }
                        };
                        list.setAdapter(adapter);
                        // Picking a result focuses the map on it; clearing the text fires the
                        // watcher, which empties the result list, and the keyboard is hidden.
                        list.setOnItemClickListener((parent, view, position, id) -> {
                            GuideObject o = adapter.getItem(position);
                            setObjectSelection(o);
                            edit.setText("");
                            Utils.hideKeyboard(edit);
                        });

                        edit.addTextChangedListener(new TextWatcher() {

                            // An empty query yields an empty list, so results disappear when the
                            // field is cleared; otherwise every searchIndex entry is tested
                            // against the lowercased query in the current locale.
                            public void afterTextChanged(Editable s) {
                                ArrayList<GuideObject> newList = new ArrayList<>();
                                String search = edit.getText().toString().toLowerCase();
                                if (search.length() > 0) {
                                    for (GuideObject o : searchIndex) {
                                        if (Utils.matchSearch(o, App.getApp().getSettings().getLocale(), search)) {
                                            newList.add(o);
                                        }
                                    }
                                }
                                adapter.setData(newList);
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                        });

                        view.findViewById(R.id.clear_search).setOnClickListener(v -> {
                            edit.setText("");
                        });

                        initInnerMenu(innerMenu);
                        setFollowButtonClickListener();
                        mapRouteOpen = view.findViewById(R.id.map_route_open);
                        mapRouteClose = view.findViewById(R.id.map_route_close);
                        // Hiding routes removes only the polylines and keeps objectsWithRoute, so
                        // the open button can rebuild them without a full redraw.
                        mapRouteClose.setOnClickListener((v) -> {
                            mapRouteOpen.setVisibility(View.VISIBLE);
                            mapRouteClose.setVisibility(View.GONE);
                            clearAllRoutes();
                        });
                        mapRouteOpen.setOnClickListener((v) -> {
                            mapRouteOpen.setVisibility(View.GONE);
                            mapRouteClose.setVisibility(View.VISIBLE);
                            redrawAllRoutes();
                        });

                        initGoogleMap();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
        return view;
    }

    /**
     * Every branch advances geopositionStatus before the permission check; when permission is
     * missing, the request goes out and onRequestPermissionsResult runs the same switch on the
     * already advanced state.
     */
    private void setFollowButtonClickListener() {
        followButton.setOnClickListener((view) -> {
            switch (geopositionStatus) {
                case OFF:
                    followButton.setImageResource(R.drawable.geoposition_on);
                    geopositionStatus = GeopositionStatus.ON;
                    // ON shows the blue location dot and centres the camera once on the last known
                    // fix.
                    if (checkUserLocationPermission()) {
                        setMapPositionToCurrentLocation();
                    }
                    break;
                case ON:
                    geopositionStatus = GeopositionStatus.ACTIVE;
                    followButton.setImageResource(R.drawable.geoposition_active);
                    // ACTIVE starts continuous following with the direction sector and
                    // sensor-driven bearing.
                    if (checkUserLocationPermission()) {
                        followCurrentLocation();
                    }
                    break;
                case ACTIVE:
                    // Back to OFF: sensors and location updates stop, and the camera returns to
                    // the focus object or to all objects.
                    geopositionStatus = GeopositionStatus.OFF;
                    followButton.setImageResource(R.drawable.geoposition_off);
                    showDirectionSector(false);
                    sensorManager.unregisterListener(this);
                    doNotFollowCurrentLocation();
                    setCameraToFocus();
                    break;
            }
        });
    }

    /**
     * A new callback is built each time following starts and stored, so doNotFollowCurrentLocation
     * can remove the one that is active.
     */
    private void setFollowLocationCallback() {
        followLocationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locationList = locationResult.getLocations();
                // Empty batches are skipped; otherwise the newest fix is stored for the sensor
                // handlers and the camera jumps to it at followLocationZoom without animation.
                if (locationList.size() > 0) {
                    //The last location in the list is the newest
                    Location location = locationList.get(locationList.size() - 1);
                    Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                    currentLocation = location;
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, followLocationZoom));
                }
            }
        };
    }

    private void showDirectionSector(boolean isShown) {
        if (isShown)
            directionSector.setVisibility(View.VISIBLE);
        else
            directionSector.setVisibility(View.GONE);
    }

    /**
     * Events arrive from every sensor registered in followCurrentLocation; the handler for the
     * chosen type filters by sensor type itself.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        switch (curSensorType) {
            case ROTATION:
                onRotationSensorChanged(sensorEvent);
                break;
            case ACCELOMETR_AND_MAGNETIC:
                onAccelerometerMagneticSensorChanged(sensorEvent);
                break;
            case NONE:
                break;
        }
    }

    private void onRotationSensorChanged(SensorEvent sensorEvent) {
        // Events from the accelerometer or magnetometer are ignored here, as they are also
        // registered while the rotation vector is in use.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Convert the rotation-vector to a 4x4 matrix.
            SensorManager.getRotationMatrixFromVector(rotationMatrixRV, sensorEvent.values);
            SensorManager.getOrientation(rotationMatrixRV, orientationRV);
            // Azimuth comes back in radians between -π and π, so degrees lie between -180 and 180
            // and the modulo leaves them unchanged.
            degreesFloatRV = (float) Math.toDegrees(orientationRV[0]);
            int degreesInt = (int) (degreesFloatRV % 360);
            // Example: with the current bearing at 10, a reading of 12 is inside 7..13 and
            // ignored, while 14 makes the camera animate to bearing 14 around the current fix at
            // zoom 18.
            if (degreesInt < currentRotationInDegreesRV - deltaDegreesRV
                    || degreesInt > currentRotationInDegreesRV + deltaDegreesRV) {
                currentRotationInDegreesRV = degreesInt;
                if (currentLocation != null) {
                    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    CameraPosition cameraPosition =
                            CameraPosition.builder().target(latLng).zoom(followLocationZoom).bearing(currentRotationInDegreesRV)
                                    .tilt(0).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
    }

    /**
     * Each reading is copied into its own buffer; once both buffers have data, every later event
     * from either sensor computes a fresh orientation.
     */
    private void onAccelerometerMagneticSensorChanged(SensorEvent sensorEvent) {
        int sensorType = sensorEvent.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(sensorEvent.values, 0, gravityDataAM, 0, 3);
                hasGravityDataAM = true;
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(sensorEvent.values, 0, geomagneticDataAM, 0, 3);
                hasGeomagneticDataAM = true;
                break;

            default:
                // A rotation-vector event does not touch the buffers or the sample window.
                return;
        }
        if (hasGravityDataAM && hasGeomagneticDataAM) {
            float[] R_AM = new float[9];
            float[] I_AM = new float[9];
            // getRotationMatrix returns false when it cannot build a matrix from the two readings,
            // and then the sample is dropped.
            if (SensorManager.getRotationMatrix(R_AM, I_AM, gravityDataAM, geomagneticDataAM)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R_AM, orientation);
                rotationInDegreesAM = Math.toDegrees(orientation[0]);
                // The azimuth is truncated toward zero, so 12.9 degrees is stored as 12 and -12.9
                // as -12.
                int degreesInt = (int) rotationInDegreesAM;
                degreesDataAM.add(degreesInt);
                sensorCountAM++;
                // Bearing is averaged over 50 samples before use, as directions, so readings near
                // +180 and -180 average to about 180, not 0.
                if (sensorCountAM == 50) {
                    double sin = 0, cos = 0;
                    for (Integer integer : degreesDataAM) {
                        sin += Math.sin(Math.toRadians(integer));
                        cos += Math.cos(Math.toRadians(integer));
                    }
                    // Example: samples of 10 and 30 degrees give sin and cos sums whose atan2 is
                    // 20 degrees.
                    int averageDegreesInt = (int) Math.toDegrees(Math.atan2(sin, cos));
                    // The window restarts empty, so the camera can turn at most once per 50 fused
                    // samples.
                    sensorCountAM = 0;
                    degreesDataAM.clear();
                    // Example: with the current bearing at 0, an average of 4 is ignored and 6
                    // turns the camera; the stored bearing changes only when a location is known,
                    // so later averages are still compared to the old value.
                    if (averageDegreesInt < currentRotationInDegreesAM - deltaDegreesAM
                            || averageDegreesInt > currentRotationInDegreesAM + deltaDegreesAM) {
                        if (currentLocation != null) {
                            currentRotationInDegreesAM = averageDegreesInt;
                            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                            CameraPosition cameraPosition =
                                    CameraPosition.builder().target(latLng).zoom(followLocationZoom).bearing(currentRotationInDegreesAM)
                                            .tilt(0).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Prefers the rotation vector sensor, falls back to the accelerometer and magnetometer
     * together, and returns NONE when neither is available or no SensorManager can be obtained;
     * the sensors found are kept in fields.
     */
    private SensorType getEnableSensor() {
        if (sensorManager == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            } else {
                sensorManager = null;
            }
        }
        if (sensorManager == null) {
            return SensorType.NONE;
        }
        rotationVectorSensor =
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVectorSensor != null)
            return SensorType.ROTATION;

        accelerometerSensor =
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor =
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometerSensor != null && magneticSensor != null)
            return SensorType.ACCELOMETR_AND_MAGNETIC;

        return SensorType.NONE;
    }

    /**
     * With no usable sensors a dialog explains this, and its OK button starts plain following
     * without rotation; otherwise the listener is registered for all three sensor types before
     * location updates start.
     */
    private void followCurrentLocation() {
        curSensorType = getEnableSensor();
        if (curSensorType == SensorType.NONE) {
            noGeoSensors();
        } else {
            if (getActivity() == null) {
                return;
            }
            if (sensorManager == null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                } else {
                    sensorManager = null;
                }
            }

            if (sensorManager != null) {
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI);
            }
            setFollowingCurrentLocation();
        }
    }

    /**
     * Not cancelable, so OK is the only way out, and it starts following without a bearing.
     */
    private void noGeoSensors() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getString(R.string.not_enough_sensors));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(GoogleMapFragment.this);
                }
                setFollowingCurrentLocation();
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    /**
     * Needs googleMap from onMapReady; the blue dot is switched off because the direction sector
     * marks the position while following, and updates are delivered on the calling thread's
     * looper.
     */
    private void setFollowingCurrentLocation() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            showDirectionSector(true);
            setFollowLocationCallback();
            googleMap.setMyLocationEnabled(false);
            locationRequest = new LocationRequest();
            // Asks for updates every 100 ms and accepts them as often as every 50 ms at balanced
            // power.
            locationRequest.setInterval(100);
            locationRequest.setFastestInterval(50);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    followLocationCallback,
                    Looper.myLooper());
        }
    }

    /**
     * Removes only the callback stored by the latest setFollowLocationCallback.
     */
    private void doNotFollowCurrentLocation() {
        // The callback is set only once following starts; one tap (ON) makes the client alone.
        if (fusedLocationClient != null && followLocationCallback != null) {
            fusedLocationClient.removeLocationUpdates(followLocationCallback);
        }
    }

    /**
     * Reconnects the Play services client, disconnecting the previous one first so only one stays
     * connected, then centres once on the last known fix; nothing moves when that fix is null.
     */
    private void setMapPositionToCurrentLocation() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (googleApiClient != null) googleApiClient.disconnect();
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        } else {
            return;
        }
        // The blue location dot is shown while geopositionStatus is ON.
        googleMap.setMyLocationEnabled(true);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(activity, location -> {
                    if (location != null) {
                        double lat = location.getLatitude();
                        double lon = location.getLongitude();
                        LatLng latLng = new LatLng(lat, lon);
                        CameraUpdate cameraUpdate =
                                CameraUpdateFactory.newCameraPosition(
                                        new CameraPosition.Builder()
                                                .target(latLng)
                                                .zoom(currentLocationZoom)
                                                .build());
                        googleMap.animateCamera(cameraUpdate);
                        // Replaces the listener set in onMapReady, which always returned true;
                        // this fragment returns false, so from now on the map's own my-location
                        // button behaviour applies.
                        googleMap.setOnMyLocationButtonClickListener(this);
                        LocationServices.getFusedLocationProviderClient(getActivity());
                    }
                });
    }

    /**
     * Not cancelable; OK puts the button back to OFF, stops sensors and location updates and
     * recentres on the focus object or on all objects.
     */
    private void permissionLocationDenied() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getString(R.string.permission_location_denied));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                geopositionStatus = GeopositionStatus.OFF;
                followButton.setImageResource(R.drawable.geoposition_off);
                showDirectionSector(false);
                if (sensorManager != null) {
                    sensorManager.unregisterListener(GoogleMapFragment.this);
                }
                doNotFollowCurrentLocation();
                setCameraToFocus();
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    /**
     * Returns true only when fine location is already granted; otherwise it requests it with code
     * 2, the code onRequestPermissionsResult matches, and returns false so the caller does nothing
     * yet.
     */
    private boolean checkUserLocationPermission() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
                }
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (getActivity() != null) {
            LocationServices.getFusedLocationProviderClient(getActivity());
        } else {
            return;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Disconnects the Play services client and stops sensor events whenever the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        sensorManager.unregisterListener(this);
    }

    /**
     * On a grant, the state the button tap already set is advanced one more step, so a first tap
     * from OFF that needed permission ends in ACTIVE; a refusal or an empty result shows the
     * denial dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (getActivity() == null) {
                    return;
                }
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (geopositionStatus) {
                        case OFF:
                            followButton.setImageResource(R.drawable.geoposition_on);
                            geopositionStatus = GeopositionStatus.ON;
                            // Permission was just granted, so the check now returns true and
                            // nothing is requested again.
                            if (checkUserLocationPermission()) {
                                setMapPositionToCurrentLocation();
                            }
                            break;
                        case ON:
                            geopositionStatus = GeopositionStatus.ACTIVE;
                            followButton.setImageResource(R.drawable.geoposition_active);
                            if (checkUserLocationPermission()) {
                                followCurrentLocation();
                            }
                            break;
                        case ACTIVE:
                            geopositionStatus = GeopositionStatus.OFF;
                            followButton.setImageResource(R.drawable.geoposition_off);
                            showDirectionSector(false);
                            sensorManager.unregisterListener(this);
                            doNotFollowCurrentLocation();
                            setCameraToFocus();
                            break;
                    }
                } else {
                    // permission denied
                    permissionLocationDenied();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sorts the given list in place, ascending by order, and returns that same list; for example,
     * orders 3, 1, 2 become 1, 2, 3.
     */
    private <T extends GuideObject> ArrayList<T> sortByOrder(ArrayList<T> list) {
        Collections.sort(list, (obj1, obj2) -> obj1.getOrder() - obj2.getOrder());
        return list;
    }

    /**
     * Builds one row per filter tag: tags that some loaded object carries get a checkbox
     * reflecting the active filter set, and tags no object carries get a "coming soon" row without
     * one.
     */
    private void initInnerMenu(View inner) {
        final CheckBox all = inner.findViewById(R.id.enable_all);
        ViewGroup categories = inner.findViewById(R.id.categories);
        final ArrayList<ExtendCheckBox> filters = new ArrayList<>();
        boolean tagsEnabled = true;
        for (Tag tag : filterTags) {
            boolean active = isFilterActive(tag);
            View view = ContextUtils.getView(getActivity(), active ? R.layout.filter_item : R.layout.filter_item_soon);
            ExtendCheckBox checker = view.findViewById(R.id.checker);
            checker.setText(Utils.getLocalized(
                    App.getApp().getSettings().getLocale(),
                    tag.getLocalizations(),
                    tag.getName()
            ));
            if (active) {
                // Active filter
                if (App.getApp().getSettings().getActiveFilters().contains(tag.getId())) {
                    checker.setChecked(true);
                } else {
                    checker.setChecked(false);
                    // The "all" box is only ever unchecked here, when any checkable tag is off;
                    // otherwise it keeps its layout state.
                    tagsEnabled = false;
                }
                // The filter set is updated first in every case; the recount and redraw below run
                // only when the box is enabled, which is how the "all" box's bulk change, which
                // disables each box around setChecked, avoids one redraw per tag.
                checker.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        App.getApp().getSettings().getActiveFilters().add(tag.getId());
                    } else {
                        App.getApp().getSettings().getActiveFilters().remove(tag.getId());
                    }
                    if (buttonView.isEnabled()) {
                        boolean allEnabled = true;
                        // The recount covers every filter tag, including "soon" tags that have no
                        // checkbox, so "all" shows checked only when each of them is in the active
                        // set.
                        for (Tag t : filterTags) {
                            if (!App.getApp().getSettings().getActiveFilters().contains(t.getId())) {
                                allEnabled = false;
                                break;
                            }
                        }
                        // Disabling "all" around setChecked stops its own listener from re-running
                        // the bulk update and redraw; it then only updates its label.
                        all.setEnabled(false);
                        all.setChecked(allEnabled);
                        all.setText(App.getApp().getGuideString(allEnabled
                                ? "filters_turn_off_all_tags_btn_label"
                                : "filters_turn_all_tags_btn_label"));
                        all.setEnabled(true);
                        isAnimation = false;
                        updateObjectsAndMarkersOnMap();
                    }
                });
                filters.add(checker);
            } else {
                // Soon filter
                TextView soon = view.findViewById(R.id.soon);
                soon.setText(App.getApp().getGuideString("filters_left_coming_soon_label"));
            }
            categories.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (!tagsEnabled) {
            all.setChecked(false);
        }
        all.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    // Each box is disabled while it is set, so its listener changes the filter set
                    // but skips the redraw, and the map is redrawn once after the loop.
                    if (buttonView.isEnabled()) {
                        for (ExtendCheckBox cb : filters) {
                            cb.setEnabled(false);
                            cb.setChecked(isChecked);
                            cb.setEnabled(true);
                        }
                        isAnimation = false;
                        updateObjectsAndMarkersOnMap();
                    }
                    buttonView.setText(App.getApp().getGuideString(isChecked
                            ? "filters_turn_off_all_tags_btn_label"
                            : "filters_turn_all_tags_btn_label"));
                }
        );
        ((TextView) inner.findViewById(R.id.menu_inner_title)).setText(App.getApp().getGuideString("filters_top_label"));
        all.setText(App.getApp().getGuideString(all.isChecked()
                ? "filters_turn_off_all_tags_btn_label"
                : "filters_turn_all_tags_btn_label"));
    }

    /**
     * True when any loaded object carries the tag; this scans all of searchIndex for each tag.
     */
    private boolean isFilterActive(Tag tag) {
        for (GuideObject object : searchIndex) {
            for (GuideObject.Tag objectTag : object.getTags()) {
                if (objectTag.getTagId() == tag.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A blocking progress dialog stays up until onMapReady; when the map child fragment is not
     * found this returns early, and onDestroy dismisses the dialog.
     */
    private void initGoogleMap() {
        mapInitializingDialog = new ProgressDialog(getContext());
        mapInitializingDialog.setMessage(getString(R.string.map_initializing));
        mapInitializingDialog.setCancelable(false);
        mapInitializingDialog.setCanceledOnTouchOutside(false);
        mapInitializingDialog.show();

        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.screen_google_map_google_map);
        if (mapFragment == null) {
            return;
        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap initMap) {
                // The map is stored first because every later step, and every camera and marker
                // call elsewhere, goes through googleMap.
                googleMap = initMap;
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.setOnMarkerClickListener(GoogleMapFragment.this);
                googleMap.getUiSettings().setCompassEnabled(true);
                try {
                    // If the style from GoogleMapUtils.mapType() cannot be applied, the exception
                    // is logged and the default style remains.
                    MapStyleOptions mapStyleOptions = new MapStyleOptions(GoogleMapUtils.mapType());

                    googleMap.setMapStyle(mapStyleOptions);
                } catch (Exception e) {
                    Log.d("Exception", "Exception " + e.toString());
                }
                if (mapInitializingDialog != null) {
                    mapInitializingDialog.dismiss();
                }
                // getInfoWindow returns a full custom view, so the map never asks getInfoContents
                // for one.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker m) {

                        return getPopupWindow(m);
                    }

                    @Override
                    public View getInfoContents(Marker m) {
                        return null;
                    }
                });

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The marker tag is the GuideObject stored when the marker was created;
                        // its title for both analytics events is the first "ru_RU" content value,
                        // and the same attributes go to Firebase and AppMetrica before the detail
                        // screen opens.
                        GuideObject object = (GuideObject) marker.getTag();
                        if (getActivity() != null) {
                            Bundle paramsGF = new Bundle();
                            paramsGF.putString("ИдентификаторКарточки", "" + object.getId());
                            paramsGF.putString("Название", object.getContent().get("ru_RU").get(0).getValue());
                            paramsGF.putString("Тип", object.getTypeTitle());
                            paramsGF.putString("ЭкранПерехода", "Карта");
                            paramsGF.putString("ИдентификаторБайндла", "" + object.getGuideId());
                            App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", paramsGF);

                            Map<String, Object> eventAttributes = new HashMap();
                            eventAttributes.put("Application", "Android");
                            eventAttributes.put("Название", object.getContent().get("ru_RU").get(0).getValue());
                            eventAttributes.put("ИдентификаторКарточки", "" + object.getId());
                            eventAttributes.put("Тип", object.getTypeTitle());
                            eventAttributes.put("ЭкранПерехода", "Карта");
                            eventAttributes.put("ИдентификаторБайндла", "" + object.getGuideId());
                            YandexMetrica.reportEvent("ОткрытиеКарточки", eventAttributes);
                            ((MainActivity) getActivity()).showFragment(
                                    ObjectDetailFragment.newInstance(object)
                            );
                        }
                    }
                });

                // Returning true consumes the click, so the map does not move itself;
                // setMapPositionToCurrentLocation later replaces this listener.
                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        return true;
                    }
                });

                // The camera is placed before the markers are streamed in, and the focus object's
                // info window opens when its marker arrives.
                setCameraToFocus();
                updateObjectsAndMarkersOnMap();
            }
        });
    }

    // информационное окно на карте
    @NonNull
    private View getPopupWindow(Marker marker) {
        // Inflated without a parent because the map draws the info window from this view itself.
        View windowView =
                LayoutInflater.from(getContext()).inflate(R.layout.popup_google_map, null, false);

        ObjAdapter.initView(
                getActivity(), //
                windowView, //
                (GuideObject) marker.getTag(), //
                App.getApp().getGuide(), //
                App.getApp().getGuideData(), //
                App.getApp().getSettings(), //
                marker//
        );
        return windowView;
    }

    /**
     * CompositeDisposable.remove also disposes the stream, so icons from the previous redraw stop
     * arriving before the map is cleared and cannot add stale markers.
     */
    private void updateObjectsAndMarkersOnMap() {

        if (iconsStream != null) disposables.remove(iconsStream);
        clearObjectsAndMarkersOnMap();
        setObjectsToGoogleMap();
    }

    /**
     * Clears icons, markers, route records and polylines, so the following redraw starts from an
     * empty map.
     */
    private void clearObjectsAndMarkersOnMap() {
        guideObjectIconMap.clear();

        // Удаляем все прошлые маркеры на карте
        for (Map.Entry<GuideObject, Marker> entry : allObjectsWithMarkers.entrySet()) {
            entry.getValue().remove();
        }
        allObjectsWithMarkers.clear();
        objectsWithRoute.clear();
        clearAllRoutes();
    }

    /**
     * Icons are built on the background scheduler, one emission per map object in getMapObj order,
     * and each marker is added on the UI thread as its icon arrives.
     */
    private void setObjectsToGoogleMap() {
        ArrayList<GuideObject> mapObj = getMapObj();

        Observable.<Pair<GuideObject, Bitmap>>create(emitter -> {
            for (GuideObject o : mapObj) {
                boolean hasRoute = Utils.objectHasRoute(o);
                Bitmap icon = Utils.getMarkerIcon(
                        getContext(),
                        App.getApp().getGuide(),
                        App.getApp().getGuideData(),
                        o,
                        hasRoute,
                        false,
                        iconsCache,
                        App.getApp().getSettings().getActiveFilters(),
                        orderList
                );
                emitter.onNext(new Pair<>(o, icon));
            }
        })//
                .subscribeOn(AppSchedulers.INSTANCE.bg())//
                .observeOn(AppSchedulers.INSTANCE.ui())//
                .subscribe(new Observer<Pair<GuideObject, Bitmap>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so the next updateObjectsAndMarkersOnMap can dispose this stream.
                        disposables.add(iconsStream = d);
                    }

                    @Override
                    public void onNext(Pair<GuideObject, Bitmap> pair) {

                        Bitmap bitmapMarker = null;
                        int imageSize = App.dpToPx(36);
                        try {
                            // Scales to a 36 dp square without filtering; a null or unusable icon
                            // throws, leaving bitmapMarker null, so that object gets no marker.
                            bitmapMarker = Bitmap.createScaledBitmap(pair.second, imageSize, imageSize, false);
                        } catch (Exception e) {
                            Log.d("Exception", " Exception e " + e.toString());
                        }

                        guideObjectIconMap.put(pair.first, bitmapMarker);
                        if (bitmapMarker != null) {
                            BitmapDescriptor markerDescriptor =
                                    BitmapDescriptorFactory.fromBitmap(bitmapMarker);

                            try {
                                // The marker sits on the object's first point; getMapObj passes
                                // only objects with points, and any failure here skips just this
                                // marker.
                                GuideObject.Point point = pair.first.getPoints().get(0);
                                LatLng cur = new LatLng(point.getLat(), point.getLon());
                                MarkerOptions markerOptions =
                                        new MarkerOptions().position(cur).icon(markerDescriptor);
                                Marker marker = googleMap.addMarker(markerOptions);
                                marker.setTag(pair.first);
                                allObjectsWithMarkers.put(pair.first, marker);

                                // Route objects also get their polyline, which switches the route
                                // buttons to the "hide" state.
                                if (Utils.objectHasRoute(pair.first)) {
                                    drawRoute(pair.first);
                                }

                                if (focus != null) {
                                    // Matched by id alone, so the focus object's info window opens
                                    // as soon as its marker is added.
                                    if (focus.getId() == pair.first.getId()) {
                                        marker.showInfoWindow();
                                    }
                                }
                            } catch (Exception ex) {

                                Log.d("Exception", " Exception ex " + ex.toString());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Draws a blue, 4 dp wide line through all the object's points in order and records the object
     * so the route can be redrawn after hiding.
     */
    private void drawRoute(GuideObject o) {
        objectsWithRoute.add(o);
        mapRouteOpen.setVisibility(View.GONE);
        mapRouteClose.setVisibility(View.VISIBLE);
        int NUM_POLY_POINTS = o.getPoints().size();
        int widthPolyline = App.dpToPx(4);
        final PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < NUM_POLY_POINTS; i++) {
            polylineOptions.add(new LatLng(o.getPoints().get(i).getLat(), o.getPoints().get(i).getLon()));
        }
        polylineOptions.color(Color.BLUE).width(widthPolyline);
        Polyline polyline = googleMap.addPolyline(polylineOptions);
        allPolylines.add(polyline);
    }

    /**
     * Builds the same polylines as drawRoute for every recorded object, without recording them
     * again.
     */
    private void redrawAllRoutes() {
        for (GuideObject object : objectsWithRoute) {
            int NUM_POLY_POINTS = object.getPoints().size();
            int widthPolyline = App.dpToPx(4);
            final PolylineOptions polylineOptions = new PolylineOptions();
            for (int i = 0; i < NUM_POLY_POINTS; i++) {
                polylineOptions.add(new LatLng(object.getPoints().get(i).getLat(), object.getPoints().get(i).getLon()));
            }
            polylineOptions.color(Color.BLUE).width(widthPolyline);
            Polyline polyline = googleMap.addPolyline(polylineOptions);
            allPolylines.add(polyline);
        }
    }

    private void clearAllRoutes() {
        for (Polyline validPolyline : allPolylines) {
            validPolyline.remove();
        }
        allPolylines.clear();
    }


    /**
     * Fits the camera to the bounding box of every point of every map object, with 48 dp padding;
     * an empty list leaves the camera where it is.
     */
    private void focusToAllObjects() {
        ArrayList<GuideObject> mapObjects = getMapObj();
        int paddingCamera = App.dpToPx(48);
        if (mapObjects == null) return;
        if (!mapObjects.isEmpty()) {

            // The start values are the opposite extremes, so the first point sets all four bounds;
            // for example, points (55, 37) and (59, 30) give SW (55, 30) and NE (59, 37).
            double ne_lat = -90;
            double ne_lng = -180;
            double sw_lat = 90;
            double sw_lng = 180;
            GuideObject sw_lat_obj = null;
            GuideObject sw_lng_obj = null;
            GuideObject ne_lat_obj = null;
            GuideObject ne_lng_obj = null;

            for (GuideObject object : mapObjects) {
                int pointsSize = object.getPoints().size();
                for (int j = 0; j < pointsSize; j++) {
                    if (object.getPoints().get(j).getLat() <= sw_lat) { // min_lat
                        sw_lat = object.getPoints().get(j).getLat();
                        sw_lat_obj = object;
                    }
                    if (object.getPoints().get(j).getLon() <= sw_lng) { // min_lng
                        sw_lng = object.getPoints().get(j).getLon();
                        sw_lng_obj = object;
                    }
                    if (object.getPoints().get(j).getLat() >= ne_lat) { // max_lat
                        ne_lat = object.getPoints().get(j).getLat();
                        ne_lat_obj = object;
                    }
                    if (object.getPoints().get(j).getLon() >= ne_lng) { // max_lng
                        ne_lng = object.getPoints().get(j).getLon();
                        ne_lng_obj = object;
                    }
                }
            }

            if (sw_lat_obj != null) {
                int minLatSize = sw_lat_obj.getPoints().size();
                for (int k = 0; k < minLatSize; k++) {
                }
            }

            if (sw_lng_obj != null) {
                int minLngSize = sw_lng_obj.getPoints().size();
                for (int p = 0; p < minLngSize; p++) {
                }
            }


            if (ne_lat_obj != null) {
                int maxLatSize = ne_lat_obj.getPoints().size();
                for (int q = 0; q < maxLatSize; q++) {
                }
            }

            if (ne_lng_obj != null) {
                int maxLngSize = ne_lng_obj.getPoints().size();
                for (int d = 0; d < maxLngSize; d++) {
                }
            }


            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                    new LatLng(sw_lat, sw_lng), // SW bounds
                    new LatLng(ne_lat, ne_lng)  // NE bounds
            ), paddingCamera);
            googleMap.moveCamera(cu);
        }
    }

    /**
     * Sets focus and moves the camera; the info window opens only when that object already has a
     * marker, since filtered-out objects have none until the next redraw includes the focus.
     */
    private void setObjectSelection(GuideObject o) {
        focus = o;
        setCameraToFocus();
        for (Map.Entry<GuideObject, Marker> markerEntry : allObjectsWithMarkers.entrySet()) {
            if (markerEntry.getKey().equals(o)) {
                markerEntry.getValue().showInfoWindow();
                break;
            }
        }
    }

    /**
     * Centres on the focus object's first point at the zoom of the guide's map region, with
     * bearing 0 and tilt 10; a focus object without points leaves the camera, and no focus fits
     * all objects.
     */
    private void setCameraToFocus() {
        if (focus != null) {
            MapRegions mapRegions = App.getApp().getGuideData().getMapRegions();

            ArrayList<GuideObject.Point> markers = focus.getPoints();
            if (markers != null && markers.size() != 0) {
                GuideObject.Point marker = markers.get(0);
                LatLng cur = new LatLng(marker.getLat(), marker.getLon());

                CameraPosition cameraPosition =
                        CameraPosition.builder().target(cur).zoom(mapRegions.getRegion().getScale()).bearing(0).tilt(10).build();

                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } else {
            focusToAllObjects();
        }
    }

    private boolean isInactive() {
        return !mapActive || !dataLoaded || getActivity() == null;
    }


    @Override
    public void onResume() {
        // Shown before super.onResume so the search bar is visible whenever the screen comes back.
        searchContent.setVisibility(View.VISIBLE);
        super.onResume();
    }

    /**
     * Leaving the screen always turns location off entirely, so the button shows OFF when the user
     * returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        showDirectionSector(false);
        sensorManager.unregisterListener(this);
        geopositionStatus = GeopositionStatus.OFF;
        followButton.setImageResource(R.drawable.geoposition_off);
        doNotFollowCurrentLocation();
        // The map may not be ready yet when the screen is left while its data still loads.
        if (googleMap != null) setCameraToFocus();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the caller back was consumed by closing the inner filter menu.
        if (innerMenu.isExpanded()) {
            innerMenu.collapse();
            return true;
        }
        return false;
    }

    /**
     * Method is using to get map objects list
     **/
    public ArrayList<GuideObject> getMapObj() {
        // Keeps objects that have points and carry at least one active tag, plus the focus object
        // (same id and type) regardless of tags; with no active filters the list holds only
        // routeObjs.
        ArrayList<GuideObject> mapObj = new ArrayList<>();
        try {

            if (App.getApp().getSettings().getActiveFilters().size() > 0) {
                for (GuideObject o : searchIndex) {
                    if (o.getPoints() != null && o.getPoints().size() > 0) {
                        if ((focus != null) && (o.getId() == focus.getId()) && (o.getType().equals(focus.getType()))) {
                            mapObj.add(o);
                            continue;
                        }
                        // Active filter
                        for (GuideObject.Tag tag : o.getTags()) {
                            if (App.getApp().getSettings().getActiveFilters().contains(tag.getTagId())) {
                                mapObj.add(o);
                                break;
                            }
                        }
                    }
                }
            }
            // routeObjs are removed before sorting and reinserted at the front in their own order,
            // so they appear once and first; on an exception, whatever was collected so far is
            // returned.
            mapObj.removeAll(routeObjs);
            mapObj = sortByOrder(mapObj);
            mapObj.addAll(0, routeObjs);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Exception", " Exception " + e.toString());
        }
        return mapObj;
    }

    @Override
    public void onDestroyView() {
        // clear, unlike dispose, lets onCreateView start the streams again when back returns here.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears again for streams started after onDestroyView, and dismisses the progress dialog
        // so it does not outlive the fragment.
        disposables.clear();
        if (mapInitializingDialog != null) {
            mapInitializingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void setGetItemPositionListener(GetItemPositionListener select) {
        mListener = select;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * Returning false keeps the map's default marker behaviour, which centres the marker and opens
     * its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Which source drives the camera bearing while following: nothing, the rotation vector, or the
     * accelerometer and magnetometer together.
     */
    public static enum SensorType {
        NONE,
        ROTATION,
        ACCELOMETR_AND_MAGNETIC
    }

    /**
     * OFF shows nothing, ON shows the blue dot after one centring, and ACTIVE follows the position
     * with the direction sector and a sensor bearing.
     */
    public static enum GeopositionStatus {
        OFF,
        ON,
        ACTIVE
    }


    public static interface GetItemPositionListener {
        void onOrderListSelected(int selectItem);
    }
}
