/*
 * Shows one named wish list of guide objects in two tabs: a drag-sortable list and a Google map of
 * the same objects. A dialog menu puts the list into add, rearrange or remove mode. The confirm
 * label ends the mode, writes removals or the new order to the guide data, pushes the plans for
 * sync and rebuilds the map markers. On the map, marker icons are built on a background scheduler
 * and added on the UI thread, and routes are drawn as polylines. The follow button cycles OFF, ON
 * and ACTIVE: ON centres on the last known location, and ACTIVE tracks location updates and turns
 * the camera with the phone's heading from the rotation sensor or the accelerometer and magnetic
 * sensors. onPause stops following, and onResume reloads the list from the stored plans.
 */
package ru.elraria.toptriptip.russia.ui.fragments.wantvisit;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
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
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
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
import com.mobeta.android.dslv.DragSortListView;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.MapRegions;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.ObjAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.GoogleMapFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectDetailFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.ui.widgets.PhoneDirectionSector;
import ru.elraria.toptriptip.russia.utils.AppDialog;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.GoogleMapUtils;
import ru.elraria.toptriptip.russia.utils.Utils;

/**
 * Implements marker clicks, the GoogleApiClient callbacks, the my-location button and the sensor
 * listener itself, so registration and unregistration of sensors always pass this fragment.
 */
public class WantVisitDetailFragment extends BaseFragment
        implements
        GoogleMap.OnMarkerClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener,
        SensorEventListener{
        /**
         * Callback shape for reporting a picked position in an order list; the fragment itself
         * does not implement it.
         */
        public interface GetItemPositionListener {
            void onOrderListSelected(int position);
        }

    /**
     * Holds the subscriptions of the index build and of each marker-icon pass, so onDestroy can
     * drop their pending results in one call.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    final int[] uid = new int[] { 0 };
    /**
     * Edit-mode flags read by the adapter on every bind: rearrange shows drag handles, and remove
     * shows check marks. The dialog hides the mode menu after setting one, so only confirm or back
     * clears them.
     */
    private boolean rearrangeMode = false;
    private boolean removeMode = false;
    private String listName;
    private RadioButton objects;
    /**
     * Current list order. onCreateView and onResume replace it with a fresh list from the stored
     * plans, and drop and remove mutate it in place before handing it to the adapter again.
     */
    private ArrayList<GuideObject> listObjects;
    private ObjAdapter adapter;
    /**
     * Objects that getMapObj puts ahead of the sorted map objects and leaves out of the sort.
     */
    private ArrayList<GuideObject> routeObjs;
    /**
     * Filled on the db scheduler with objects, routes and events, each group sorted by order, with
     * tags and order copied onto each object.
     */
    private ArrayList<GuideObject> searchIndex;
    private View view;
    /**
     * Set by setCameraToFocus to the single map object, or cleared when there are several.
     * setObjectsToGoogleMap opens the info window of the marker whose id matches it.
     */
    private GuideObject focus;
    private SupportMapFragment mapFragment;
    private ImageView followButton;
    private PhoneDirectionSector directionSector;
    private ImageView mapRouteOpen;
    private ImageView mapRouteClose;
    private boolean mapReady = false;
    private boolean mapActive = false;
    private boolean dataLoaded = false;
    /**
     * Pass number that renderAnnotationsMarker compares against the pass it was started for.
     */
    private int updatePass = 0;
    /**
     * Keeps every marker added to the map, keyed by its object, so clearObjectsAndMarkersOnMap can
     * remove them all before a rebuild.
     */
    private HashMap<GuideObject, Marker> allObjectsWithMarkers = new HashMap<>();
    private HashMap<GuideObject, Bitmap> guideObjectIconMap = new HashMap<>();
    /**
     * Every polyline on the map, so clearAllRoutes can take them off. objectsWithRoute keeps the
     * objects themselves, so redrawAllRoutes can rebuild the lines after they were hidden.
     */
    private ArrayList<Polyline> allPolylines = new ArrayList<>();
    private ArrayList<GuideObject> objectsWithRoute = new ArrayList<>();
    /**
     * Set by drawRoute. Switching to the map tab redraws the routes only when it is true.
     */
    private boolean isMapHasRoute = false;
    /**
     * Adapter positions ticked in remove mode. They are indices into listObjects as it was when
     * ticked, so they are only meaningful until that list changes.
     */
    private HashSet<Integer> selectedPoses;
    /**
     * State of the follow button. Each tap moves it one step: OFF to ON to ACTIVE and back to OFF.
     */
    private GoogleMapFragment.GeopositionStatus geopositionStatus = GoogleMapFragment.GeopositionStatus.OFF;
    private GoogleApiClient googleApiClient;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Zoom used when jumping to the last known location (ON) and when following live updates
     * (ACTIVE). Both start at 18.
     */
    private int currentLocationZoom = 18;
    private int followLocationZoom = 18;
    /**
     * Latest fix from the follow callback. Both heading handlers move the camera only once it is
     * non-null.
     */
    private Location currentLocation;
    private GoogleMapFragment.SensorType curSensorType = GoogleMapFragment.SensorType.NONE;
    private GoogleMap googleMap;
    private LocationRequest locationRequest;
    private LocationCallback followLocationCallback;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;      // акселерометр
    private Sensor magneticSensor;           // МАГНИТный сенсор
    private Sensor rotationVectorSensor;     // роторный сенсор
    /**
     * Rotation-vector state. The 16-float matrix is the 4x4 form accepted by SensorManager, and
     * getOrientation writes azimuth, pitch and roll into the first three slots of orientationRV.
     */
    private float degreesFloatRV;
    private float[] rotationMatrixRV = new float[16];
    private float[] orientationRV = new float[9];
    private int currentRotationInDegreesRV = 0;
    /**
     * The rotation-vector heading must differ by more than 3 degrees from the last applied bearing
     * before the camera turns, which damps jitter.
     */
    private int deltaDegreesRV = 3;

    /**
     * Accelerometer-plus-magnetic state. The latest reading of each sensor is kept, and a heading
     * is computed only once both flags are set.
     */
    private double rotationInDegreesAM;
    private float[] gravityDataAM = new float[3];
    private float[] geomagneticDataAM = new float[3];
    private boolean hasGravityDataAM = false;
    private boolean hasGeomagneticDataAM = false;
    private int currentRotationInDegreesAM = 0;
    /**
     * The averaged heading must move more than 5 degrees. This is a wider band than the rotation
     * vector gets, because these readings are noisier.
     */
    private int deltaDegreesAM = 5;
    private int sensorCountAM = 0;
    /**
     * Collects per-sample headings until sensorCountAM reaches 50, then is averaged and cleared.
     */
    private ArrayList<Integer> degreesDataAM = new ArrayList<>();

    /**
     * Passes the list name through the arguments bundle rather than a field, so it is restored
     * when the framework re-creates the fragment through the empty constructor.
     */
    public static WantVisitDetailFragment newInstance(String listName) {
        WantVisitDetailFragment fragment = new WantVisitDetailFragment();
        Bundle args = new Bundle();
        args.putString("listName", listName);
        fragment.setArguments(args);
        return fragment;
    }

    public WantVisitDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the list name back from the arguments. Without arguments listName stays null and the
     * title and plan lookups get null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listObjects = new ArrayList<>();
        selectedPoses = new HashSet<>();
        if (getArguments() != null) {
            listName = getArguments().getString("listName");
        }
    }

    /**
     * Wires the whole screen in one pass: mode menu, confirm, drag list, adapter, tab switch, map
     * and the background index build, then loads the list. The listeners that use adapter run only
     * on later clicks, after the adapter has been assigned below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_want_visit_detail, container, false);
        new HamburgerMenuDelegate(view, getActivity()).init();
        ((TextView) view.findViewById(R.id.title)).setText(listName);

        // The mode menu is shown only while no edit mode is active. The modes and the empty-list
        // state hide it.
        View btnModeMenu =  view.findViewById(R.id.btn_mode_menu);
        btnModeMenu.setVisibility(View.VISIBLE);

        final TextView tvConfirm = view.findViewById(R.id.confirm);
        final RadioButton rbMap = view.findViewById(R.id.radio_map);

        view.findViewById(R.id.add_new_layout).setVisibility(View.GONE);
        directionSector = view.findViewById(R.id.want_visit_detail_direction_sector);
        rbMap.setText(App.getApp().getGuideString("playlist_map_button_name"));

        // Opens a modal dialog with three choices. Each choice dismisses the dialog after acting.
        btnModeMenu.setOnClickListener(v -> {
            final AppDialog appDialog = new AppDialog(getActivity(), R.layout.dialog_want_visit_mode_detail);
            appDialog.show();
            ((TextView)appDialog.findViewById(R.id.add_mode_text)).setText(App.getApp().getGuideString("object_playlists_add_to_play"));
            ((TextView)appDialog.findViewById(R.id.rearrange_mode_text)).setText(App.getApp().getSettings().getString("change_order_button"));
            ((TextView)appDialog.findViewById(R.id.remove_mode_text)).setText(App.getApp().getGuideString("playlist_delete_red_button_name"));

            // Opens the fill screen for the same list name. When the user returns, onResume
            // reloads listObjects from the stored plans, so new additions appear.
            appDialog.findViewById(R.id.add_mode).setOnClickListener(v1 -> {
                ((MainActivity)getActivity()).showFragment(FillWantListFragment.newInstance(listName));
                appDialog.dismiss();
            });
            // Hides the map tab and the mode menu, so the mode can only end through confirm or
            // back. notifyDataSetChanged rebinds the rows so getView shows the drag handles.
            appDialog.findViewById(R.id.rearrange_mode).setOnClickListener(v1 -> {
                rearrangeMode = true;
                rbMap.setVisibility(View.GONE);
                tvConfirm.setText(App.getApp().getGuideString("playlist_edit_button_done_name"));
                tvConfirm.setVisibility(View.VISIBLE);

                btnModeMenu.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();

                appDialog.dismiss();
            });
            // Same pattern as rearrange, but the rebind shows a check mark per row instead of a
            // handle.
            appDialog.findViewById(R.id.remove_mode).setOnClickListener(v2 -> {
                removeMode = true;
                rbMap.setVisibility(View.GONE);
                tvConfirm.setText(App.getApp().getGuideString("playlist_edit_button_done_name"));
                tvConfirm.setVisibility(View.VISIBLE);
                btnModeMenu.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                appDialog.dismiss();
            });
            // Tapping the dialog's outer holder dismisses it without choosing a mode.
            appDialog.findViewById(R.id.holder).setOnClickListener(v4 -> appDialog.dismiss());
        });
        // Ends whichever mode is active. Removal edits the stored plans and the in-memory list,
        // rearrange stores the order, and then the plans are pushed and the markers rebuilt. With
        // nothing ticked the removal loops do nothing and only the push and rebuild run.
        tvConfirm.setOnClickListener(v -> {
            if(removeMode) {
                // selectedPoses holds adapter positions, so these rows must be read from
                // listObjects before listObjects shrinks. After any removal the same numbers point
                // at different objects.
                for(int integer: selectedPoses) {
                    // Deletes each ticked object from the named plan in the guide data. This is
                    // the persisted side, and the in-memory list is trimmed below.
                    App.getApp().getGuideData().removeFromPlanes(listName, listObjects.get(integer));
                }
                // The single-list send runs only when user data exists. pushPlanes further down
                // runs on every confirm.
                if (App.getApp().getSettings().getUserData() != null) {
                    App.getApp().getSync().sendObject(App.getApp().getGuide().getId(), listName);
                }
                // выбранные объекты собираем до удаления, пока позиции ещё соответствуют списку
                ArrayList<GuideObject> selectedObjects = new ArrayList<>();
                for(int integer: selectedPoses) {
                    selectedObjects.add(listObjects.get(integer));
                }
                // Removal goes through the iterator because removing from listObjects inside a
                // for-each over it throws ConcurrentModificationException. Matching uses contains,
                // that is GuideObject.equals, so every element equal to a selected object is
                // dropped, not only the one at the selected position.
                Iterator<GuideObject> iterator = listObjects.iterator();
                while (iterator.hasNext()) {
                    GuideObject guideObject = iterator.next();
                    if(selectedObjects.contains(guideObject)) {
                        iterator.remove();
                    }
                }
                adapter.setData(listObjects);
                // Positions refer to the list before removal, so they must be cleared once
                // listObjects has shrunk. Otherwise a later confirm would delete whatever now sits
                // at those indices.
                selectedPoses.clear();
            }
            // Writes the whole listObjects order, which drop has already rearranged in memory.
            if(rearrangeMode) {
                updateDbAfterMove();
            }
            // Pushes all plans of the current guide on every confirm, whether or not anything
            // changed.
            App.getApp().getSync().pushPlanes(App.getApp().getGuide().getId());
            // Rebuilds markers and routes so that removed objects also disappear from the map.
            updateObjectsAndMarkersOnMap();
            rbMap.setVisibility(View.VISIBLE);
            rearrangeMode = false;
            removeMode = false;

            tvConfirm.setVisibility(View.GONE);
            btnModeMenu.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        });
        // Only drop changes data. Remove and drag are left empty, so a drag moves nothing until
        // the row is dropped.
        DragSortListView lv = view.findViewById(R.id.list);
        lv.setDropListener(new DragSortListView.DragSortListener() {
            @Override
            public void remove(int which) {
            }

            @Override
            public void drop(int from, int to) {
                // The dragged item moves and the rows between shift by one: dragging A from 0 to
                // 3 in [A,B,C,D] gives [B,C,D,A]. The new order exists only in memory until
                // confirm calls updateDbAfterMove.
                listObjects.add(to, listObjects.remove(from));
                // Hands the adapter the same list object again, now in the new order, so the rows
                // redraw.
                adapter.setData(listObjects);
            }

            @Override
            public void drag(int from, int to) {
            }
        });

        // Subclasses the shared object adapter to add per-mode controls on top of the common row
        // fields filled by initView.
        adapter = new ObjAdapter(this, App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings(), null) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when there is no recycled view. The CHANGING layout
                // transition is enabled once per inflated row and stays with it when recycled.
                if (convertView == null) {
                    convertView = ContextUtils.getView(getActivity(), R.layout.want_visit_detail_list_item, parent, false);
                    ViewGroup cardLayout = convertView.findViewById(R.id.card);
                    cardLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                }

                final GuideObject obj = getItem(position);

                initView(getActivity(), convertView, obj, App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings());

                // Visibility and the check image are set on every bind, so a recycled row never
                // keeps the previous row's handle or tick.
                convertView.findViewById(R.id.sort).setVisibility(rearrangeMode ? View.VISIBLE : View.GONE);

                final ImageView check = convertView.findViewById(R.id.check);
                check.setVisibility(removeMode ? View.VISIBLE : View.GONE);
                check.setImageResource(selectedPoses.contains(position) ? R.drawable.check_active : R.drawable.check_disactive);
                // Toggles this row's position in selectedPoses. The confirm label shows the delete
                // text while at least one row is ticked: tick row 2 and the size becomes 1, so it
                // reads delete; untick it and the size is 0, so it reads done.
                check.setOnClickListener(v -> {
                    if (selectedPoses.contains(position)) {
                        selectedPoses.remove(position);
                        ((ImageView)v).setImageResource(R.drawable.check_disactive);
                    } else {
                        selectedPoses.add(position);
                        ((ImageView)v).setImageResource(R.drawable.check_active);
                    }
                    tvConfirm.setText( App.getApp().getGuideString(selectedPoses.size() == 0 ? "playlist_edit_button_done_name" : "playlist_delete_red_button_name"));
                });

                return convertView;
            }
        };
        lv.setAdapter(adapter);
        // Opens the object's detail screen only outside the edit modes. Both analytics services
        // get the same fields: id, the first ru_RU content value as title, type, this screen's tag
        // and guide id.
        lv.setOnItemClickListener((parent, view1, position, id) -> {
            if (!rearrangeMode && !removeMode) {
                //Firebase Analytics
                Bundle bundle = new  Bundle();
                bundle.putString("ИдентификаторКарточки", "" + adapter.getItem(position).getId());
                bundle.putString("Название", adapter.getItem(position).getContent().get("ru_RU").get(0).getValue());
                bundle.putString("Тип", adapter.getItem(position).getTypeTitle());
                bundle.putString("ЭкранПерехода", "Избранное");
                bundle.putString("ИдентификаторБайндла", ""+adapter.getItem(position).getGuideId());
                App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", bundle);

                //Yandex Analytics
                Map<String, Object> eventParameters = new HashMap<String, Object>();
                eventParameters.put("Application", "Android");
                eventParameters.put("Название", adapter.getItem(position).getContent().get("ru_RU").get(0).getValue());
                eventParameters.put("ИдентификаторКарточки", ""+adapter.getItem(position).getId());
                eventParameters.put("Тип",adapter.getItem(position).getTypeTitle());
                eventParameters.put("ЭкранПерехода", "Избранное");
                eventParameters.put("ИдентификаторБайндла", ""+adapter.getItem(position).getGuideId());

                YandexMetrica.reportEvent("ОткрытиеКарточки", eventParameters);

                ((MainActivity)getActivity()).showFragment(ObjectDetailFragment.newInstance(adapter.getItem(position)));
            }
        });


        // The objects radio selects the list tab. When it becomes unchecked the map is shown, its
        // buttons appear, the mode menu hides and the activity's menu swipe zone is disabled.
        objects = view.findViewById(R.id.radio_objs);
        objects.setText(App.getApp().getSettings().getString("mm_objs"));
        objects.setChecked(true);
        objects.setOnCheckedChangeListener( (buttonView,  isChecked) -> {
            mapFragment.getView().setVisibility(isChecked ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.map_buttons_wrapper).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.btn_mode_menu).setVisibility(isChecked ? View.VISIBLE : View.GONE);

            ((MainActivity)getActivity()).setMenuOpenZoneEnabled(isChecked);

            if (!isChecked) {
                // Posted so that it runs after the map view has become visible. Fitting the camera
                // to bounds with padding needs a map view that has already been laid out with a
                // size.
                view.post(()->{
                    setCameraToFocus();
                });
                // Clears before redrawing so that switching tabs again does not stack duplicate
                // polylines. It also resets the buttons to the routes-shown state, even if the
                // routes were hidden before.
                view.post(()-> {
                    if (isMapHasRoute) {
                        mapRouteOpen.setVisibility(View.GONE);
                        mapRouteClose.setVisibility(View.VISIBLE);
                        clearAllRoutes();
                        redrawAllRoutes();
                    }
                });
            }
        });

        searchIndex = new ArrayList<>();
        routeObjs = new ArrayList<>();
        iconsCache = new HashMap<>();
        // Map-side inputs for Utils.getMarkerIcon: a shared icon cache and the ids of all filter
        // tags in guide order.
        mapActiveFilters = new HashSet<>(App.getApp().getSettings().getActiveFilters());
        orderList = new int[App.getApp().getGuideData().getFilterTags().size()];
        for (int i = 0; i< App.getApp().getGuideData().getFilterTags().size(); i++) {
            orderList[i] = App.getApp().getGuideData().getFilterTags().get(i).getId();
        }
        followButton = view.findViewById(R.id.map_follow);

        initGoogleMap();

        // Builds searchIndex on the db scheduler. The follow and route buttons are wired only in
        // onComplete on the UI thread, so they do nothing until the index is built. On error the
        // trace is printed and the buttons stay unwired.
        Completable.fromAction(() -> {
            searchIndex.addAll(sortByOrder(App.getApp().getGuideData().getObjects()));
            searchIndex.addAll(sortByOrder(App.getApp().getGuideData().getRoutes()));
            searchIndex.addAll(sortByOrder(App.getApp().getGuideData().getEvents()));

            for (GuideObject obj : searchIndex) {
                obj.setTags(App.getApp().getGuideData().getObjTags(obj));
                if (obj.getTags().size() > 0) {
                    obj.setOrder(App.getApp().getGuideData().getTag(obj.getTags().get(0).getTagId()).getInParentOrder());
                }
            }
        }).subscribeOn(AppSchedulers.INSTANCE.db())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onComplete() {
                        // OFF to ON jumps once to the last known location, ON to ACTIVE starts
                        // live following with heading, and ACTIVE to OFF stops both and returns
                        // the camera to the list objects.
                        followButton.setOnClickListener( v -> {
                            switch(geopositionStatus)
                            {
                                case OFF: {
                                    followButton.setImageResource(R.drawable.geoposition_on);
                                    geopositionStatus = GoogleMapFragment.GeopositionStatus.ON;
                                    // The icon and state advance even when permission is still
                                    // missing. In that case a request is made and
                                    // onRequestPermissionsResult finishes the ON setup if it is
                                    // granted.
                                    if (checkUserLocationPermission() == true) { //= true -> разрешение дано
                                        setMapPositionToCurrentLocation();
                                    }

                                    break;
                                }
                                case ON: {
                                    geopositionStatus = GoogleMapFragment.GeopositionStatus.ACTIVE;
                                    followButton.setImageResource(R.drawable.geoposition_active);
                                    // Without permission the state becomes ACTIVE but no following
                                    // starts. A later grant resets it to ON through
                                    // onRequestPermissionsResult.
                                    if (checkUserLocationPermission() == true) { //= true -> разрешение дано
                                        followCurrentLocation();
                                    }
                                    break;

                                }
                                case ACTIVE: {
                                    geopositionStatus = GoogleMapFragment.GeopositionStatus.OFF;
                                    followButton.setImageResource(R.drawable.geoposition_off);

                                    // Hides the heading overlay and stops the sensor and location
                                    // updates before refocusing the camera.
                                    showDirectionSector(false);
                                    sensorManager.unregisterListener(WantVisitDetailFragment.this);

                                    doNotFollowCurrentLocation();
                                    setCameraToFocus();
                                    break;

                                }
                            }
                        });

                        mapRouteOpen  = view.findViewById(R.id.map_route_open);
                        mapRouteClose = view.findViewById(R.id.map_route_close);

                        // Only removes the polylines. objectsWithRoute is kept, so the open button
                        // can redraw the same routes.
                        mapRouteClose.setOnClickListener(clv -> {
                            mapRouteOpen.setVisibility(View.VISIBLE);
                            mapRouteClose.setVisibility(View.GONE);
                            clearAllRoutes();
                        });

                        mapRouteOpen.setOnClickListener(opv -> {
                            mapRouteOpen.setVisibility(View.GONE);
                            mapRouteClose.setVisibility(View.VISIBLE);
                            redrawAllRoutes();
                        });

                        // Leaves the screen on the list tab once loading has finished.
                        objects.setChecked(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });

        // A fresh list is loaded here, and onResume loads it again. An empty plan switches the
        // screen to the add-new state.
        listObjects = new ArrayList<>();
        listObjects.addAll(App.getApp().getGuideData().getPlanesObjects(listName));
        adapter.setData(listObjects);
        if(listObjects.size() == 0) {
            showBtnAddNew();
        }

        (view.findViewById(R.id.map_buttons_wrapper)).setVisibility(View.GONE);

        return view;
    }

    /**
     * Stops live updates only. The client and callback fields remain set, so a later follow
     * replaces them.
     */
    private void doNotFollowCurrentLocation() {

        // The callback is set only once following starts; one tap (ON) makes the client alone.
        if(fusedLocationClient != null && followLocationCallback != null){
            fusedLocationClient.removeLocationUpdates(followLocationCallback);
        }
    }

    // начало режима отслеживания позиции пользователи и вращения экрана
    private void followCurrentLocation() {

        curSensorType = getEnableSensor(); // определяем какой сенсор аппарата будем использовать
        if(curSensorType ==  GoogleMapFragment.SensorType.NONE)
            noGeoSensors(); // сенсоры недоступны
        else {
            if(getActivity() != null) {
                if(sensorManager == null) {
                    FragmentActivity fa = getActivity();
                    if (fa != null) {
                        sensorManager = (SensorManager) fa.getSystemService(Context.SENSOR_SERVICE);
                    } else {
                        sensorManager = null;
                    }
                }
                if(sensorManager != null) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                            SensorManager.SENSOR_DELAY_NORMAL);
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_UI);
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                            SensorManager.SENSOR_DELAY_UI);
                }
                // Location updates start after the sensors, so the heading handlers wait until the
                // first fix fills currentLocation.
                setFollowingCurrentLocation();
            }
        }
    }

    /**
     * Requests updates every 100 ms (fastest 50 ms) at balanced power, delivered on the calling
     * thread's looper. The built-in location dot is turned off while the direction sector overlay
     * marks the user.
     */
    private void setFollowingCurrentLocation() {
        FragmentActivity fa = getActivity();
        if(fa != null) {
            showDirectionSector(true);

            setFollowLocationCallback();
            googleMap.setMyLocationEnabled(false); // выключаем собственный значок, определяющий местоположение пользователя
            locationRequest = new LocationRequest();
            locationRequest.setInterval(100);
            locationRequest.setFastestInterval(50);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(fa);
            fusedLocationClient.requestLocationUpdates(locationRequest, followLocationCallback, Looper.myLooper());
        }
    }

    /**
     * Builds a fresh callback on each call. It takes the newest fix of each batch, stores it for
     * the heading handlers and moves the camera there without animation at the follow zoom.
     */
    private void setFollowLocationCallback() {

            followLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locList = locationResult.getLocations();
                if (locList.size() > 0) {
                    //The last location in the list is the newest
                    Location location = locList.get(locList.size() - 1);
                    Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                    currentLocation = location;
                    LatLng curLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, followLocationZoom));
                }
            };
        };
    }

    /**
     * Also fetches the sensor service lazily and keeps the found sensors in fields. NONE is
     * returned when the service cannot be obtained or when neither sensor option is present.
     */
    private GoogleMapFragment.SensorType getEnableSensor() { // В ЭТОЙ ФУНКЦИИ ОПРЕДЕЛЯЕМ ТИП СЕНСОРА УРОВНЯ. ЛИБО РОТОРНЫЙ, ЛИБО АКСЕЛОМЕТР И МАГНИТНЫЙ. ЕСЛИ ТО И ДРУГОЕ ДОСТУПНО, ТО РОТОРНЫЙ ПРЕДПОЧТЕТНИЕЕ
        if(sensorManager == null) {
            FragmentActivity fa = getActivity();
            if (fa != null) {
                sensorManager = (SensorManager) fa.getSystemService(Context.SENSOR_SERVICE);
            } else {
                sensorManager = null;
            }
        }
        if(sensorManager == null) { // не удалось подцепить сенсорный сервис
            return GoogleMapFragment.SensorType.NONE;
        } else { // все в порядке, нужно проверить есть ли нужные сенсоры
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotationVectorSensor != null) {
                return GoogleMapFragment.SensorType.ROTATION;
            } else { // нормального сенсора нет, будем пытаться работать со слабыми сенсорами
                accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (accelerometerSensor != null && magneticSensor != null) {
                    return GoogleMapFragment.SensorType.ACCELOMETR_AND_MAGNETIC;
                } else { // поганые сенсоры отсутсвуют, отключаем фиксацию позиции пользователя
                    return GoogleMapFragment.SensorType.NONE;
                }
            }
        }
    }

    /**
     * Shows or hides the heading overlay. Pause, OFF and the permission-denied path hide it, and
     * following shows it.
     */
    private void showDirectionSector(final boolean showOrHide) { // установка видимости(невидимости) сектора направления
        if(showOrHide) directionSector.setVisibility(View.VISIBLE);
        else directionSector.setVisibility(View.GONE);
    }

    /**
     * Code 2 is the code used by checkUserLocationPermission. A grant switches to the map tab and
     * does the ON step. A refusal, or an empty result from an interrupted request, shows the
     * denial dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // проверяем запрос и ответ на запрос разрешения
        if(getActivity() != null) {
            if (requestCode == 2) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    objects.setChecked(false);
                    followButton.setImageResource(R.drawable.geoposition_on);
                    geopositionStatus = GoogleMapFragment.GeopositionStatus.ON;
                    setMapPositionToCurrentLocation();
                    Log.d("myLogPermission", " case OFF: objects.isChecked() " + objects.isChecked());

                } else {
                    permissionLocationDenied();
                }
                return;
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. It resets the follow state to OFF
     * and undoes any sensor and location tracking.
     */
    private void permissionLocationDenied(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getString(R.string.permission_location_denied));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                geopositionStatus = GoogleMapFragment.GeopositionStatus.OFF;
                followButton.setImageResource(R.drawable.geoposition_off);
                showDirectionSector(false);

                if(sensorManager != null) sensorManager.unregisterListener(WantVisitDetailFragment.this);
                doNotFollowCurrentLocation();
                setCameraToFocus();
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    /**
     * Shown when no heading source exists. OK still starts location following, so the camera
     * tracks position but never rotates.
     */
    private void noGeoSensors(){ // если запрещен доступ к сенсорам пользователя
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getString(R.string.not_enough_sensors));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(sensorManager != null) sensorManager.unregisterListener(WantVisitDetailFragment.this);
                setFollowingCurrentLocation();
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    /**
     * Dispatches by the sensor type chosen in getEnableSensor, so with NONE every event is
     * ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (curSensorType) {
            case ROTATION: onRotationSensorChanged(event); break;
            case ACCELOMETR_AND_MAGNETIC: onAccelerometerMagneticSensorChanged(event); break;
            default: break;
        }
    }

    // РАБОТА С РОТОРНЫМ СЕНСОРОМ ПОВОРОТА
    private void onRotationSensorChanged(SensorEvent se) {

        if (se.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Calculate angles
            // получаем значения сенсора вращения и записываем их в матрицу rotationMatrixRV
            SensorManager.getRotationMatrixFromVector(rotationMatrixRV, se.values);


            // получаем ориентацию в orientationRV и переводим азимут orientationRV[0] в градусы
            SensorManager.getOrientation(rotationMatrixRV, orientationRV);
            // getOrientation yields azimuth in radians within -pi to pi, so degrees fall in -180
            // to 180 and the modulo below leaves them unchanged.
            degreesFloatRV = (float) Math.toDegrees(orientationRV[0]);

            int degrees = (int) (degreesFloatRV % 360);

            // если новое значение меньше значения currentRotationInDegreesRV на delta, или больше на delta, то потом обновляем позицию камеры
            if (degrees < (currentRotationInDegreesRV - deltaDegreesRV) ||
                    degrees > (currentRotationInDegreesRV + deltaDegreesRV)) {
                // The bearing is stored even when there is no fix yet, so the first camera turn
                // after a fix waits for the next change beyond the threshold.
                currentRotationInDegreesRV = degrees;

                if(currentLocation != null) {
                    LatLng curLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    CameraPosition cp = CameraPosition.builder()
                            .target(curLatLng)
                            .zoom(followLocationZoom)
                            .bearing(currentRotationInDegreesRV)
                            .tilt(0.0f)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                }
            }
        }
    }

    /**
     * Each event refreshes only its own sensor's three values. A heading is formed from the latest
     * pair once both sensors have reported at least once.
     */
    private void onAccelerometerMagneticSensorChanged(SensorEvent se){
        switch (se.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(se.values, 0, geomagneticDataAM, 0, 3);
                hasGeomagneticDataAM = true;
                break;

            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(se.values, 0, gravityDataAM, 0, 3);
                hasGravityDataAM = true;
                break;

            default: return;
        }

        if(hasGravityDataAM && hasGeomagneticDataAM) {
            // compute rotation matrix
            float rotation[] = new float[9];
            float inclination[] = new float[9];

            // getRotationMatrix returns false when no rotation can be derived from the current
            // gravity and field values, and that sample is then skipped.
            boolean gotRotation = SensorManager.getRotationMatrix(rotation, inclination, gravityDataAM, geomagneticDataAM);

            if(gotRotation) {
                // get the azimuth value (orientation[0]) in degrees
                float orientation[] = new float[3];
                SensorManager.getOrientation(rotation, orientation);
                rotationInDegreesAM = Math.toDegrees(orientation[0]);

                int degrees = (int)rotationInDegreesAM;
                // The azimuth is truncated toward zero to whole degrees before it is collected.
                degreesDataAM.add(degrees); sensorCountAM++;
                // Headings are averaged over 50 computed samples before the camera may turn, as
                // directions, so readings near +180 and -180 average to about 180, not 0.
                if(sensorCountAM == 50) {
                    double sin = 0, cos = 0;
                    for (int i : degreesDataAM) {
                        sin += Math.sin(Math.toRadians(i));
                        cos += Math.cos(Math.toRadians(i));
                    }
                    // Example: samples 10 and 30 give the sum vector at 20, so the average is 20.
                    // Samples 170 and -170 cancel in sine and give an average of about 180 or
                    // -180, not 0.
                    int averageDegrees = (int) Math.toDegrees(Math.atan2(sin, cos));
                    sensorCountAM = 0; degreesDataAM.clear();

                    // если новое значение меньше значения currentRotationInDegreesAM на delta, или больше на delta, то потом обновляем позицию камеры
                    if (averageDegrees < (currentRotationInDegreesAM - deltaDegreesAM) ||
                            averageDegrees > (currentRotationInDegreesAM + deltaDegreesAM)) {

                        // Unlike the rotation path, the new bearing is stored only when a fix
                        // exists, so without a fix the next average is compared against the old
                        // bearing.
                        if(currentLocation != null) {
                            currentRotationInDegreesAM = averageDegrees;
                            LatLng curLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                            CameraPosition cp = CameraPosition.builder()
                                    .target(curLatLng)
                                    .zoom(followLocationZoom)
                                    .bearing(currentRotationInDegreesAM)
                                    .tilt(0.0f)
                                    .build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                        }
                    }



                }
            }
        }
    }

    /**
     * GoogleApiClient callback invoked after connect in setMapPositionToCurrentLocation.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        FragmentActivity fa = getActivity();
        if(fa != null)
        {
            LocationServices.getFusedLocationProviderClient(fa);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The ON step: turns on the location layer and, when a last known fix exists, animates the
     * camera to it at currentLocationZoom. A null fix leaves the camera where it is.
     */
    private void setMapPositionToCurrentLocation() {
        //определения позиции пользователя и установка в позицию камеры на текущее местоположение пользователя
        FragmentActivity fa = getActivity();
        if(fa != null) {
            // A new client is built on every call, after the previous one is disconnected.
            if (googleApiClient != null) googleApiClient.disconnect();
            googleApiClient = new GoogleApiClient.Builder(fa)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(fa);
            googleMap.setMyLocationEnabled(true);
            // The success listener is scoped to the activity, so it is dropped once that activity
            // stops.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(fa, location -> {
                        // Got last known location. In some rare situations this can be null.
                        // Если координаты пользователя определены, то перемещаем карту к местоположению пользователя
                        if (location != null) {
                            double lat = location.getLatitude();
                            double lon = location.getLongitude();
                            LatLng currentLocation = new LatLng(lat, lon);
                            CameraPosition cp = new CameraPosition.Builder()
                                    .target(currentLocation)
                                    .zoom(currentLocationZoom)
                                    .build();
                            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
                            googleMap.animateCamera(cu);
                            googleMap.setOnMyLocationButtonClickListener(this);
                            LocationServices.getFusedLocationProviderClient(getActivity());
                        }
                    });
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests the
     * permission with code 2 (both branches issue the same request) and returns false, and the
     * flow continues in onRequestPermissionsResult. It also returns false when there is no
     * activity.
     */
    private boolean checkUserLocationPermission() {
        // проверка разрешений позиции пользователя
        FragmentActivity fa = getActivity();
        if(fa != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //Когда разрешение не дано
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(fa, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                } else {
                    //Запрос разрешения на позицию пользователя
                    ActivityCompat.requestPermissions(fa, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                }
                return false;
            } else return true;
        }
        else return false;
    }

    /**
     * Returning false keeps the map's default handling of the my-location button.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * Full rebuild: removes everything first, then adds markers again from getMapObj. Called once
     * the map is ready and after each confirm.
     */
    private void updateObjectsAndMarkersOnMap() {
        clearObjectsAndMarkersOnMap();
        setObjectsToGoogleMap();
    }

    /**
     * Drops cached icons, removes every marker from the map and forgets the route objects and
     * polylines, so the following set pass starts from an empty map.
     */
    private void clearObjectsAndMarkersOnMap() {

        guideObjectIconMap.clear();

        for(Map.Entry<GuideObject, Marker> entry : allObjectsWithMarkers.entrySet()) {
            entry.getValue().remove();
        }
        allObjectsWithMarkers.clear();
        objectsWithRoute.clear();
        clearAllRoutes();
    }

    private void clearAllRoutes() {
        for(Polyline poly : allPolylines) {
            poly.remove();
        }
        allPolylines.clear();
    }

    /**
     * Rebuilds one blue, 4 dp polyline per remembered route object through its points in stored
     * order. Unlike drawRoute it does not record the objects again, so redrawing does not grow
     * objectsWithRoute.
     */
    private void redrawAllRoutes() {
        for(GuideObject guideObj : objectsWithRoute) {
            int points = guideObj.getPoints().size();
            int color = Color.BLUE;
            int width = App.dpToPx(4);
            PolylineOptions polyline = new PolylineOptions();
            for(int idx = 0; idx < points; idx++) {
                polyline.add(new LatLng(guideObj.getPoints().get(idx).getLat(), guideObj.getPoints().get(idx).getLon()));
            }
            polyline.color(color).width(width);

            Polyline newPolyline = googleMap.addPolyline(polyline);
            allPolylines.add(newPolyline);
        }
    }

    /**
     * Stores the current in-memory order of listObjects as the plan for listName under the current
     * guide id.
     */
    private void updateDbAfterMove(){
        App.getApp().getGuideData().updatePlanes(listName, listObjects, App.getApp().getSettings().getCurrentGuideId());
    }

    /**
     * The map fragment is looked up in the child fragment manager. If it is missing, the method
     * returns and googleMap stays null. The map view starts hidden until the map tab is chosen.
     */
    private void initGoogleMap() {
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.want_visit_detail_map_container);
        if(mapFragment == null) return;
        mapFragment.getView().setVisibility(View.GONE);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // Turns off the map toolbar and turns on the compass. A style that fails to parse
                // or apply is logged and the default style stays.
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.setOnMarkerClickListener(WantVisitDetailFragment.this);
                googleMap.getUiSettings().setCompassEnabled(true);
                try {
                    MapStyleOptions mapStyleOptions = new MapStyleOptions(GoogleMapUtils.mapType());
                    googleMap.setMapStyle(mapStyleOptions);
                } catch (Exception e){
                    Log.d("Exception"," Exception " + e.toString());
                }

                // getInfoWindow supplies the whole window, so getInfoContents is never consulted
                // and returns null.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return getPopupWindow(marker);
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                // The marker tag is the GuideObject set when the marker was added. Tapping the
                // window opens that object's detail screen with the same analytics as a list tap,
                // but tagged with the map screen.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        GuideObject object = (GuideObject) marker.getTag();
                        if (getActivity() != null) {

                            //Firebase Analytics
                            Bundle bundle = new  Bundle();
                            bundle.putString("ИдентификаторКарточки", "" + object.getId());
                            bundle.putString("Название", object.getContent().get("ru_RU").get(0).getValue());
                            bundle.putString("Тип", object.getTypeTitle());
                            bundle.putString("ЭкранПерехода", "Карта");
                            bundle.putString("ИдентификаторБайндла", ""+object.getGuideId());
                            App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", bundle);

                            //Yandex Analytics
                            Map<String, Object> eventParameters = new HashMap<String, Object>();
                            eventParameters.put("Application", "Android");
                            eventParameters.put("Название", object.getContent().get("ru_RU").get(0).getValue());
                            eventParameters.put("ИдентификаторКарточки", ""+object.getId());
                            eventParameters.put("Тип",object.getTypeTitle());
                            eventParameters.put("ЭкранПерехода", "Карта");
                            eventParameters.put("ИдентификаторБайндла", ""+object.getGuideId());

                            YandexMetrica.reportEvent("ОткрытиеКарточки", eventParameters);

                            ((MainActivity) getActivity()).showFragment(ObjectDetailFragment.newInstance(object));
                        }
                    }
                });

                // First marker build happens as soon as the map is ready.
                updateObjectsAndMarkersOnMap();
            }
        });
    }

    /**
     * Takes the map objects and computes their icons on the background scheduler, emitting one
     * pair per object. Markers and routes are added on the UI thread as each pair arrives.
     */
    private void setObjectsToGoogleMap() {

        ArrayList<GuideObject> filterObjects = getMapObj();

        final int[] pointsIn = {0};
        final boolean[] drawPolyline = {false};

        Observable.<Pair<GuideObject, Bitmap>>create(emitter -> {
            for (GuideObject obj : filterObjects) {
                pointsIn[0] = obj.getPoints().size();
                drawPolyline[0] = Utils.objectHasRoute(obj);
                // Each icon depends on whether the object has a route and on the active filters
                // and tag order, and it reuses the shared iconsCache.
                Bitmap markerIcon = Utils.getMarkerIcon(getContext(), App.getApp().getGuide(), App.getApp().getGuideData(), obj, drawPolyline[0], false, iconsCache, App.getApp().getSettings().getActiveFilters(), orderList);
                emitter.onNext(new Pair<>(obj, markerIcon));
            }
        }).subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new Observer<Pair<GuideObject, Bitmap>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Pair<GuideObject, Bitmap> data) {
                        // Icons are scaled to a 36 dp square. A failing scale, such as one from a
                        // missing icon, leaves bitmap null, so the object gets no marker and no
                        // route.
                        int markerSize = App.dpToPx(36);
                        Bitmap bitmap = null;
                        try {
                            bitmap = Bitmap.createScaledBitmap(data.second, markerSize, markerSize, false);
                        } catch (Exception e) {
                            Log.d("Exception"," Exception  e " + e.toString());
                        }

                        guideObjectIconMap.put(data.first, bitmap);

                        if(bitmap != null) {
                            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);

                            try {
                                // The marker sits on the object's first point. Any failure while
                                // adding it is logged and only that object is skipped.
                                GuideObject.Point point = data.first.getPoints().get(0);
                                LatLng latLng = new LatLng(point.getLat(), point.getLon());
                                MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(markerIcon);
                                Marker marker = googleMap.addMarker(markerOptions);
                                marker.setTag(data.first);
                                allObjectsWithMarkers.put(data.first, marker);

                                // Route objects also get their polyline as their marker is added.
                                if(Utils.objectHasRoute(data.first)) { drawRoute(data.first); }

                                // Opens the info window for the object chosen as focus, matched by
                                // id, so a single-object map shows its card at once.
                                if(focus != null && focus.getId() == data.first.getId())
                                    marker.showInfoWindow();

                            } catch (Exception e) {
                                Log.d("Exception"," Exception ex " + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    /**
     * Records the object for later redraws, flags that the map has routes and sets the buttons to
     * the routes-shown state, then draws the same blue 4 dp polyline as redrawAllRoutes.
     */
    private void drawRoute(GuideObject objToDraw) {
        isMapHasRoute = true;
        objectsWithRoute.add(objToDraw);
        mapRouteOpen.setVisibility(View.GONE);
        mapRouteClose.setVisibility(View.VISIBLE);
        int points = objToDraw.getPoints().size();
        int color = Color.BLUE;
        int width = App.dpToPx(4);
        PolylineOptions polyline = new PolylineOptions();
        for(int idx = 0; idx < points; idx++) {
            polyline.add(new LatLng(objToDraw.getPoints().get(idx).getLat(), objToDraw.getPoints().get(idx).getLon()));
        }
        polyline.color(color).width(width);

        Polyline newPolyline = googleMap.addPolyline(polyline);
        allPolylines.add(newPolyline);
    }

    /**
     * With zero map objects it returns and leaves the camera as it is. With exactly one it centres
     * on its first point at the region's scale, with a 10 degree tilt. With two or more it fits
     * all points. focus is reset on every call.
     */
    private void setCameraToFocus() {
        ArrayList<GuideObject> filterObjects = getMapObj();

        int length = filterObjects.size();
        if (filterObjects == null || length <= 0) return;

        focus = null;

        if (filterObjects.size() == 1) {
            focus = filterObjects.get(0);
        }
        if (focus != null) {
            MapRegions mapInfo = App.getApp().getGuideData().getMapRegions();

            ArrayList<GuideObject.Point> openObjPoseList = focus.getPoints();
            if(openObjPoseList == null || openObjPoseList.size() == 0) return;
            GuideObject.Point openObjPose = openObjPoseList.get(0);
            LatLng zoomCoord = new LatLng(openObjPose.getLat(), openObjPose.getLon());

            CameraPosition cp = CameraPosition.builder()
                    .target(zoomCoord)
                    .zoom(mapInfo.getRegion().getScale())
                    .bearing(0.0f)
                    .tilt(10.0f)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        } else {
            focusToAllObjects();
        }
    }

    /**
     * Fits the camera to the bounding box of every point of every map object, with 48 dp padding.
     */
    private void focusToAllObjects() {
        ArrayList<GuideObject> filterObjects = getMapObj();

        int padding = App.dpToPx(48);

        if(filterObjects == null) return;

        if (!filterObjects.isEmpty()) {
            // The starting extremes are inverted, so the first point sets both corners. For
            // example, points (55, 37) and (59, 30) give southwest (55, 30) and northeast (59,
            // 37).
            double minLat  = 90.0;
            double minLon  = 180.0;
            double maxLat  = -90.0;
            double maxLon  = -180.0;

            for (GuideObject obj : filterObjects) {
                int objPoints = obj.getPoints().size();
                for (int pointNum = 0; pointNum < objPoints; pointNum++) {
                    if (obj.getPoints().get(pointNum).getLat() <= minLat)  minLat = obj.getPoints().get(pointNum).getLat();
                    if (obj.getPoints().get(pointNum).getLon() <= minLon)  minLon = obj.getPoints().get(pointNum).getLon();
                    if (obj.getPoints().get(pointNum).getLat() >= maxLat)  maxLat = obj.getPoints().get(pointNum).getLat();
                    if (obj.getPoints().get(pointNum).getLon() >= maxLon)  maxLon = obj.getPoints().get(pointNum).getLon();
                }
            }

            LatLng southwest = new LatLng(minLat, minLon);
            LatLng northeast = new LatLng(maxLat, maxLon);
            LatLngBounds BOUNDS = new LatLngBounds(southwest, northeast);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(BOUNDS, padding);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Inflates a fresh popup for each marker and fills it through the static initView overload,
     * which also receives the marker.
     */
    private View getPopupWindow(Marker marker) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_google_map, null, false);
        ObjAdapter.initView(getActivity(), view, (GuideObject) marker.getTag(), App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings(), marker);
        return view;
    }

    /**
     * Switches to the empty-list state: hides both tabs and the mode menu and shows the add-new
     * prompt. Layout problems are caught and printed.
     */
    private void showBtnAddNew() {
        try {
            view.findViewById(R.id.add_new_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.radio_map).setVisibility(View.GONE);
            view.findViewById(R.id.radio_objs).setVisibility(View.GONE);

            ((TextView)view.findViewById(R.id.empty_list_message)).setText(App.getApp().getGuideString("playlist_empty_label_main"));
            ((TextView)view.findViewById(R.id.add_new_text)).setText(App.getApp().getGuideString("playlist_add_new_objects_button_name"));

            view.findViewById(R.id.btn_mode_menu).setVisibility(View.GONE);
            final TextView tvConfirm = view.findViewById(R.id.confirm);

            // If an edit mode is still pending, confirm is run first so its changes are stored
            // before leaving for the fill screen.
            view.findViewById(R.id.add_new_layout)
                    .setOnClickListener(v -> {
                        if(tvConfirm.getVisibility() == View.VISIBLE) { tvConfirm.performClick(); }
                        ((MainActivity)getActivity()).showFragment(FillWantListFragment.newInstance(listName));
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds focus in objList, or its parent object when focus has no points, matched by id and
     * type, and moves it to the front of objList. Returns the match, or null when focus, the
     * parent or a match is missing. The passed list is changed in place.
     */
    public GuideObject getFocusObj(ArrayList<GuideObject> objList) {
        GuideObject foundObj = null;
        GuideObject focusParent = null;

        if(focus != null) {
            if(focus.getPoints() == null || focus.getPoints().size() == 0) {
                focusParent = Utils.getParentObj(focus, App.getApp().getGuideData());
            } else {
                focusParent = focus;
            }

            if(focusParent != null) {
                for (GuideObject obj : objList) {
                    if (obj.getId() == focusParent.getId() && obj.getType().equals(focusParent.getType())) {
                        foundObj = obj;
                        break;
                    }
                }

                // сдвиг найденого события в начало списка
                if (foundObj != null) {
                    objList.remove(foundObj);
                    objList.add(0, foundObj);
                }
            }
        }
        return foundObj;
    }

    // for map
    HashMap<String, Bitmap> iconsCache;
    HashSet<Integer> mapActiveFilters;
    int[] orderList;

    /**
     * Computes an icon for each object on the background scheduler, treating an object as a route
     * when it is in objWithRoute. The waveNumber given at start is compared with updatePass for
     * every object, and a mismatch is signalled as an error. Results reach onNext on the UI
     * thread.
     */
    private void renderAnnotationsMarker(final boolean drawPolyline, final int waveNumber, ArrayList<GuideObject> objWithRoute,
                                         ArrayList<GuideObject> objList, final GuideObject eventToTop,
                                         final GuideObject listLeader) {
        final boolean[] drawPolylineLocal = {drawPolyline};
        final int[] waveNumberLocal = {0};
        waveNumberLocal[0] = waveNumber;
        Observable.<Pair<GuideObject, Bitmap>>create(e -> {
            for (GuideObject obj : objList) {
                if(waveNumberLocal[0] != updatePass) { e.onError(new Throwable());}
                Bitmap markerIcon = Utils.getMarkerIcon(getContext(), App.getApp().getGuide(), App.getApp().getGuideData(), obj, objWithRoute.contains(obj), false, iconsCache, App.getApp().getSettings().getActiveFilters(), orderList);
                e.onNext(new Pair<>(obj, markerIcon));
            }
        }).subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new Observer<Pair<GuideObject, Bitmap>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Pair<GuideObject, Bitmap> data) {
                        if (getActivity() == null) return;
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
     * Leaving the screen fully stops following and resets the button to OFF, so on return the
     * cycle starts again from OFF.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapReady = false;
        showDirectionSector(false);
        if(sensorManager != null) sensorManager.unregisterListener(this);
        geopositionStatus = GoogleMapFragment.GeopositionStatus.OFF;
        followButton.setImageResource(R.drawable.geoposition_off);
        doNotFollowCurrentLocation();
    }

    /**
     * Disconnects the API client created for the ON step and unregisters sensors again, covering a
     * stop without a preceding tracked pause.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(googleApiClient != null){
            googleApiClient.disconnect();
        }
        if(sensorManager != null) sensorManager.unregisterListener(this);
    }

    /**
     * Switches back to the list tab and reloads listObjects from the stored plans, so changes made
     * on the fill screen appear. The empty-state views and the mode menu follow the new size.
     */
    @Override
    public void onResume() {
        objects.setChecked(true);
        super.onResume();

        listObjects = new ArrayList<>();
        listObjects.addAll(App.getApp().getGuideData().getPlanesObjects(listName));
        if(adapter != null)
        adapter.setData(listObjects);

        view.findViewById(R.id.empty_list).setVisibility(listObjects.size() == 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.add_new_layout).setVisibility(listObjects.size() == 0 ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.btn_mode_menu).setVisibility(listObjects.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true only when it has ended an edit mode. Nothing is written: a rearranged order
     * stays in memory only and is replaced at the next onResume reload.
     */
    @Override
    public boolean onBackPressed() {
        if (!rearrangeMode && !removeMode) return false;
        removeMode = false;
        rearrangeMode = false;
        view.findViewById(R.id.confirm).setVisibility(View.GONE);
        view.findViewById(R.id.btn_mode_menu).setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        view.findViewById(R.id.empty_list).setVisibility(listObjects.size() == 0 ? View.VISIBLE : View.GONE);
        return true;
    }

    /**
     * Returning false keeps the map's default marker click, which centres on the marker and opens
     * its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Keeps only objects with at least one point, takes routeObjs out, sorts the rest by order and
     * puts routeObjs in front. For example, orders 3, 1, 2 with no route objects come out as 1, 2,
     * 3. On an exception the list built so far is returned.
     */
    public ArrayList<GuideObject> getMapObj() {
        ArrayList<GuideObject> mapObj = new ArrayList<>();
        try {
            for (GuideObject obj : listObjects) {
                if (obj.getPoints() != null && obj.getPoints().size() > 0) {
                    mapObj.add(obj);
                }
            }
            mapObj.removeAll(routeObjs);
            mapObj = sortByOrder(mapObj);
            mapObj.addAll(0, routeObjs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapObj;
    }

    /**
     * Sorts the given list in place in ascending order and returns that same list, so callers that
     * pass a shared list see it reordered.
     */
    private <T extends GuideObject> ArrayList<T> sortByOrder(ArrayList<T> filterObjects) {
        Collections.sort(filterObjects, (lhs, rhs) -> {
            return lhs.getOrder() - rhs.getOrder();
        });
        return filterObjects;
    }
    
    /**
     * Clears the pending background work before destruction, so late icon or index results are not
     * delivered to a destroyed view.
     */
    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
