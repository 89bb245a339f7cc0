package ru.elraria.toptriptip.russia.ui.fragments;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.api.Api;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.Banner;
import ru.elraria.toptriptip.russia.data.gudedata.ContentItem;
import ru.elraria.toptriptip.russia.data.gudedata.Event;
import ru.elraria.toptriptip.russia.data.gudedata.Frame;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Image;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.adapters.ObjAdapter;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.ui.widgets.ExtendScrollView;
import ru.elraria.toptriptip.russia.ui.widgets.ExtendTextView;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;
import ru.elraria.toptriptip.russia.ui.widgets.LoadingView;
import ru.elraria.toptriptip.russia.utils.AppDialog;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.GoogleMapUtils;
import ru.elraria.toptriptip.russia.utils.Picass;
import ru.elraria.toptriptip.russia.utils.TreeShema;
import ru.elraria.toptriptip.russia.utils.Utils;
import ru.elraria.toptriptip.russia.utils.Validators;
import ru.digipeople.logger.Logger;
import ru.digipeople.logger.LoggerFactory;

public class ObjectDetailFragment extends BaseFragment {

    private static final Logger logger = LoggerFactory.getLogger(ObjectDetailFragment.class);
    /**
     * Reminder lead time in minutes, written to CalendarContract.Reminders.MINUTES: 24 * 60 = 1440
     * minutes, so the alert fires one day before the event start.
     */
    private static final int REMINDER_ONE_DAY = 24 * 60;
    /**
     * Set in onCreate from the "obj" argument; onCreateView and almost every helper dereference it
     * without a null check, so the fragment has to be created through newInstance.
     */
    public GuideObject obj;
    private TextView likeView;
    private TextView inPlanesView;
    /**
     * Cached at view creation from obj and the guide data, then flipped by the like and plan
     * handlers; updateBotBarButtons draws the bottom bar only from these flags, so every handler
     * must update them before it calls that method.
     */
    private boolean isLiked;
    private TextView distanceView;
    private boolean isVisited;
    private boolean isInPlanes;
    private View view;
    /**
     * Per-type layout description from the guide data; it stays null when the lookup throws or
     * finds nothing, and a null value selects oldProcessShowView instead of the scheme renderer.
     */
    private JSONArray scheme;
    /**
     * Pixels per dp for the current display, used to turn dp sizes into pixels by multiplication;
     * with a density of 2.0, for example, 15 dp becomes 30 px.
     */
    private float density;
    /**
     * Each pair is a row view inflated from detail_associated_object_item together with the object
     * it shows; onResume re-binds every pair so the rows reflect the guide data after the user
     * returns from another screen.
     */
    private ArrayList<Pair<View, GuideObject>> associatedObjectViews;
    /**
     * Both tracking strings are rebuilt in onCreateView: the category from the guide id, and the
     * action from the object id plus its localized name.
     */
    String trackEventCategory;
    String trackEventAction;


    /**
     * Holds the subscription created by setIconToMap; onDestroy clears it so a marker icon that is
     * still loading is not delivered to the map afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public ObjectDetailFragment() {
    }

    /**
     * Stores the object as a Parcelable under the "obj" key, which onCreate reads back; fragment
     * arguments survive recreation, so the object is restored when the system rebuilds the
     * fragment.
     */
    public static ObjectDetailFragment newInstance(GuideObject o) {
        ObjectDetailFragment fragment = new ObjectDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("obj", o);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments obj stays null and onCreateView will fail on its first use.
        if (getArguments() != null) {
            this.obj = getArguments().getParcelable("obj");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the field view because later helpers (the sticky header,
        // the status info and the plan button) look up views in it after onCreateView has
        // returned.
        view = inflater.inflate(R.layout.fragment_object_detail, container, false);
        new HamburgerMenuDelegate(view, getActivity()).init();

        ((MainActivity) getActivity()).setMenuOpenZoneEnabled(true);

        trackEventCategory="Гид: " + App.getApp().getGuide().getId();
        //отслеживает id Гида

        trackEventAction =obj.getId()+": "+ Utils.getLocalized(App.getApp().getSettings().getLocale(), "name", obj.getContent(), obj.getDefaultName());


        density = getActivity().getResources().getDisplayMetrics().density;

        associatedObjectViews = new ArrayList<>();

        // The stored like and visited markers are integers, so any positive value counts as set.
        isLiked = obj.getIsLiked() > 0;
        isVisited = obj.getIsVisited() > 0;
        isInPlanes = App.getApp().getGuideData().isInPlanes(obj);

        // Maps the one-letter type code to its guide title: "o" for object, "e" for event and "r"
        // for route; any other code leaves the title empty.
        String typeTitle = obj.getType().equals("o") ? App.getApp().getGuideString("object_description_object_title") : obj.getType().equals("e") ? App.getApp().getGuideString("object_description_event_title") : obj.getType().equals("r") ? App.getApp().getGuideString("object_description_route_title") : "";
                // Заголовок с типом объекта
        ((TextView) view.findViewById(R.id.title)).setText(typeTitle);

        // Загружение картинки
        LazyImage.Options imgOpts = LazyImage.Options.create(Utils.getImagePath(App.getApp().getGuideData(), obj, Frame.Aspect.h))
                .setCacheDir(Settings.getObjFilesDir(getActivity(), App.getApp().getGuide(), obj));
        // The image path is chosen by Utils.getImagePath for the h frame aspect and cached in the
        // object's own files directory.
        ImageView imageView = view.findViewById(R.id.image);
        Picass.load(getContext(), imgOpts, imageView);

        // Нажатие на тень и кнопка открыть все фотки
        if (obj.getImages().size() > 0) {
            // The listener that opens all photos is attached only when the object has at least one
            // image; otherwise tapping the holder does nothing.
            view.findViewById(R.id.holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showFragment(AllPhotoFragment.newInstance(obj));
                }
            });
        }


        final View head = view.findViewById(R.id.head);
        final View top = view.findViewById(R.id.top_menu);
        final ExtendScrollView scrollView = view.findViewById(R.id.scroll);
        // Keeps the head pinned and slides the top menu away as the content scrolls. The head
        // moves down by y - head.getTop() once y passes its top: with a top of 600 and y = 700 it
        // shifts by 100 and stays at the screen edge. The menu moves up by topHeight - headTop + y
        // once that is positive: with a height of 50, a head top of 600 and y = 560 it moves up 10
        // px, and at y = 600 it is fully hidden.
        scrollView.setOnExtendScrollListener(new ExtendScrollView.OnExtendScrollListener() {
            @Override
            public void onScrollChanged(ExtendScrollView scroll, int y) {
                // Функционал смона заголовка
                head.setTranslationY(Math.max(0, y - head.getTop()));
                top.setTranslationY(-Math.max(0, top.getHeight() - head.getTop() + y));

                try {
                    // findViewById returns null when no btn_slider exists under the scroll view,
                    // so setImageResource would throw; the catch only prints the exception and the
                    // header keeps working.
                    ImageView imageView = scroll.findViewById(R.id.btn_slider);
                    imageView.setImageResource(y > 0 ? R.drawable.close_arrow : R.drawable.open_arrow);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onScrollStateChanged(ExtendScrollView view, boolean top) {
            }
        });




        // Tapping the head toggles between two positions: from the very top it scrolls until the
        // head reaches the top edge, and from anywhere else it scrolls back to zero.
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollView.getScrollY() == 0) {
                            scrollView.smoothScrollTo(0, head.getTop());
                        } else {
                            scrollView.smoothScrollTo(0, 0);
                        }
                    }
                });
            }
        });

        // Получение контента деталей
        detailContainer = view.findViewById(R.id.detail_content);
        detailContentContainer = view.findViewById(R.id.detail_content_container);
        // Keeps the detail block at least as tall as the scroll viewport minus 70 dp, so the
        // content can always be scrolled until the head reaches the top. For example, an 1800 px
        // viewport at density 3 gives 1800 - 210 = 1590 px.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Пересчитываем высоту скролила на которую нужно заскроллить
                int outlayHeight = scrollView.getHeight() - (int) (70 * (getActivity().getResources().getDisplayMetrics().density));
                int viewHeight = detailContentContainer.getMinimumHeight();
                // setMinimumHeight requests a new layout, which would call this listener again;
                // setting the value only when it differs stops that from repeating on every pass.
                if (viewHeight != outlayHeight) detailContentContainer.setMinimumHeight(outlayHeight);
            }
        });
        // getLayoutTransition() returns null unless the layout already has a LayoutTransition, so
        // the XML container must enable layout animations; enabling CHANGING also animates size
        // changes of the container, not only children being added or removed.
        detailContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Before fillDetailContent: the fixed layout (oldProcessShowView) shows mapFragment's view.
        initGoogleMap();

        // Appends all detail views to detailContainer, either from the scheme or through the fixed
        // layout.
        fillDetailContent(detailContainer);
        // Кнопки внизу экрана Меню
        initBotMenu(this.view.findViewById(R.id.bot_menu));

        // Makes the window resize when the keyboard opens, for example while a new plan name is
        // typed in the plan dialog.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // getView() returns null until onCreateView has returned, so the height change is posted
        // to run later. The holder fills the screen height minus 85 dp: a 2340 px screen at
        // density 3 gives 2340 - 255 = 2085 px.
        view.post(new Runnable() {
            @Override
            public void run() {
                int botBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getActivity().getResources().getDisplayMetrics());
                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                ViewGroup.LayoutParams lp = getView().findViewById(R.id.holder).getLayoutParams();
                lp.height = size.y - botBarHeight;
                getView().findViewById(R.id.holder).setLayoutParams(lp);
            }
        });

        return view;
    }

    /**
     * Child map fragment declared in fragment_object_detail; when the layout does not contain it,
     * initGoogleMap returns early and no map is set up.
     */
    SupportMapFragment mapFragment;
    private static final String F_TAG_MAP_FRAGMENT = "F_TAG_MAP_FRAGMENT";
    /**
     * Null until onMapReady runs, so every method that draws on the map is reached only from that
     * callback.
     */
    GoogleMap curGoogleMap;


    private void initGoogleMap() {
        mapFragment =(SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_object_detail_google_map);
        if (mapFragment == null){
            return;
        }

        // The map arrives asynchronously, after onCreateView has already filled the content.
        // clear() removes any markers and lines drawn earlier before the camera and marker are set
        // again.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                curGoogleMap = googleMap;

                curGoogleMap.clear();
                curGoogleMap.getUiSettings().setMapToolbarEnabled(false);
                curGoogleMap.getUiSettings().setCompassEnabled(false);
                curGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                // The style JSON comes from GoogleMapUtils.mapType(); if it cannot be parsed or
                // applied, the failure is only logged and the map keeps its default style.
                try{
                    curGoogleMap.setMapStyle(new MapStyleOptions( GoogleMapUtils.mapType()));

                }catch (Exception ex) {
                    Log.d("Exception", " Exception " + ex.toString());
                }

                // With every gesture off, the map is a static preview; a tap is handled by the map
                // click listener, which opens the full map screen.
                curGoogleMap.getUiSettings().setAllGesturesEnabled(false);

                // Returning true marks the click as consumed, which suppresses the default
                // behaviour of centring the camera on the marker and opening its info window.
                curGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });

                // The camera and the drawing go first, then the click listener that leads to the
                // full map.
                setCameraToObject();
                setGoogleMapListeners();

            }
        });
    }

    /**
     * With no points nothing is drawn and the camera stays where it is. With more than one point,
     * the route line is drawn and the camera fits all of it. With exactly one point, a marker is
     * placed and the camera centres on it at zoom 15, looking straight down and facing north.
     */
    private void setCameraToObject() {
        if(obj.getPoints() != null && obj.getPoints().size() > 0){
            if (obj.getPoints().size() > 1){
                drawRoute(obj);
                focusToAllRoute(obj);

            } else{
                setIconToMap(obj);

                LatLng latLng = new  LatLng(obj.getPoints().get(0).getLat(), obj.getPoints().get(0).getLon());

                final CameraPosition cameraPosition = CameraPosition.builder()
                        .target(latLng)
                        .zoom(15)
                        .bearing(0)
                        .tilt(0)
                        .build();

                curGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        }

    }

    /**
     * Joins the points in list order into a single blue line that is 4 dp wide; the line is open,
     * so the last point is not joined back to the first.
     */
    private void drawRoute(GuideObject obj) {
        int routeSize = obj.getPoints().size();
        int lineWidth = App.dpToPx(4);
        PolylineOptions rectOptions = new PolylineOptions();
        for (int i = 0 ; i < routeSize; i++ ) {
            rectOptions.add(new LatLng(obj.getPoints().get(i).getLat(), obj.getPoints().get(i).getLon()));
        }
        rectOptions.color(Color.BLUE).width(lineWidth);

        curGoogleMap.addPolyline(rectOptions);

    }

    /**
     * LatLngBounds needs (southwest, northeast): the smallest latitude and longitude, then the
     * largest. Example: points (55.7, 37.6) and (55.8, 37.5) give southwest (55.7, 37.5)
     * and northeast (55.8, 37.6).
     */
    private void focusToAllRoute(GuideObject obj) {
        // Space in pixels kept between the route's bounding box and the map edges.
        int padding = App.dpToPx(8);
        // Each starting value lies at the opposite end of its valid range, so the first point
        // replaces all four; a single point would give a box of zero size.
        double minLat = 90;
        double minLon = 180;
        double maxLat = -90;
        double maxLon = -180;
        int pointCount = obj.getPoints().size();

        for (int i=0; i<pointCount; i++){
            // Double.compare also treats equal values as a match, so a tie rewrites the same value
            // and the result does not change.
            if (Double.compare(minLat, obj.getPoints().get(i).getLat()) >= 0){
                minLat = obj.getPoints().get(i).getLat();
            }

            if (Double.compare(minLon, obj.getPoints().get(i).getLon()) >= 0){
                minLon = obj.getPoints().get(i).getLon();
            }

            if (Double.compare(maxLat, obj.getPoints().get(i).getLat()) <= 0){
                maxLat = obj.getPoints().get(i).getLat();
            }

            if (Double.compare(maxLon, obj.getPoints().get(i).getLon()) <= 0){
                maxLon = obj.getPoints().get(i).getLon();
            }

        }

        LatLngBounds routeBounds = new LatLngBounds(
                new LatLng(minLat, minLon),
                new LatLng(maxLat, maxLon));


        // newLatLngBounds picks the highest zoom at which the whole box, plus the padding, fits in
        // the map's current size.
        final CameraUpdate mapUpdate = CameraUpdateFactory.newLatLngBounds(routeBounds, padding);

        curGoogleMap.moveCamera(mapUpdate);
    }

    /**
     * Builds the marker icon on the background scheduler, because Utils.getMarkerIcon produces a
     * Bitmap, and then adds the markers on the UI scheduler. The source emits one pair and never
     * completes; an exception thrown inside create reaches onError, which only prints it. In this
     * file it is called only from the single-point branch of setCameraToObject.
     */
    private void setIconToMap(GuideObject object) {

        Observable<Pair<GuideObject, Bitmap>> obsFromAux = Observable.create(emitter -> {
            boolean isRoute = object.getPoints().size() > 1;
            Bitmap markerIcon =  Utils.getMarkerIcon(getContext(), App.getApp().getGuide(), App.getApp().getGuideData(), object, isRoute);
            emitter.onNext(new Pair<>(object, markerIcon));
        });

        obsFromAux.subscribeOn(AppSchedulers.INSTANCE.bg())
                .observeOn(AppSchedulers.INSTANCE.ui())
                .subscribe(new Observer<Pair<GuideObject, Bitmap>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the disposable lets onDestroy cancel delivery if the
                        // fragment goes away before the icon is ready.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Pair<GuideObject, Bitmap> pair) {
                        int routeSize = pair.first.getPoints().size();
                        // Markers are drawn as 36 dp squares, for example 108 x 108 px at density
                        // 3; the flag false selects scaling without bitmap filtering.
                        int iconSizePx = App.dpToPx(36);

                        Bitmap originIconBitmap = pair.second;
                        Bitmap scaledIconBitmap = null;
                        // If scaling throws, for example because no icon bitmap was produced,
                        // scaledIconBitmap stays null and the else branch below places default
                        // markers at the same positions.
                        try {
                            scaledIconBitmap = Bitmap.createScaledBitmap(originIconBitmap, iconSizePx, iconSizePx, false);
                        }catch (Exception ex) {
                            Log.d("Exception", " Exception  e " + ex.toString());
                        }

                        if (scaledIconBitmap != null) {
                            BitmapDescriptor  markerIconDescriptor =  BitmapDescriptorFactory.fromBitmap(scaledIconBitmap);

                            try {
                                // One point gets one marker; a longer list gets one marker per
                                // point, all with the same icon. Each marker is tagged with its
                                // object so the object can be read back from a Marker.
                                if (routeSize == 1){
                                    GuideObject.Point p = pair.first.getPoints().get(0);
                                    LatLng coordinate = new LatLng(p.getLat(), p.getLon());
                                    Marker marker = curGoogleMap.addMarker(new MarkerOptions().position(coordinate).icon(markerIconDescriptor));
                                    marker.setTag(pair.first);
                                } else {
                                    for (int i = 0; i < routeSize; i++) {
                                        GuideObject.Point p = pair.first.getPoints().get(i);
                                        LatLng coordinate = new LatLng(p.getLat(), p.getLon());
                                        Marker marker = curGoogleMap.addMarker(new MarkerOptions().position(coordinate).icon(markerIconDescriptor));
                                        marker.setTag(pair.first);
                                    }
                                }
                            }catch (Exception ex) {
                                Log.d("Exception", "  Exception ex " + ex.toString());
                            }

                        } else {
                            // Fallback without a custom icon; it follows the same one-marker or
                            // marker-per-point rule as the branch above.
                            if (routeSize == 1){
                                GuideObject.Point p = pair.first.getPoints().get(0);
                                LatLng coordinate = new LatLng(p.getLat(), p.getLon());
                                Marker marker = curGoogleMap.addMarker(new MarkerOptions().position(coordinate));
                                marker.setTag(pair.first);
                            } else {

                                for (int i = 0; i < routeSize; i++){
                                    GuideObject.Point p = pair.first.getPoints().get(i);
                                    LatLng coordinate = new LatLng(p.getLat(), p.getLon());
                                    Marker marker = curGoogleMap.addMarker(new MarkerOptions().position(coordinate));
                                    marker.setTag(pair.first);
                                }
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

    private void setGoogleMapListeners() {


        curGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng pointLatLng) {
                // A click can arrive after the fragment has been detached, when getActivity()
                // returns null, so navigation is skipped in that case.
                if (getActivity() != null)
                    ((MainActivity) getActivity()).showFragment(GoogleMapFragment.newInstance(obj));
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Обновляем отображение связанных объектов
        for (Pair<View, GuideObject> d : associatedObjectViews) {
            // Re-binds every registered row with the current guide and settings, so state changed
            // on the screens opened from these rows shows up on return.
            ObjAdapter.initView(getContext(), d.first, d.second, App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings());
        }
    }

    /**
     * Target LinearLayout for all detail content; its layout transition is enabled in
     * onCreateView.
     */
    private LinearLayout detailContainer;

    /**
     * Creates a content text view in a fixed dark colour. h selects the regular font resource for
     * headings instead of the default one, and the padding is 15 dp left and right and vPadding dp
     * top and bottom; with density 2 and vPadding 5 that is 30 px and 10 px.
     */
    private ExtendTextView genTextView(String text, boolean h, int vPadding){
        ExtendTextView textView = new ExtendTextView(getActivity());
        textView.setFont(getActivity().getString(h ? R.string.font_regular : R.string.font_default));
        textView.setTextColor(0xFF2F3538);
        textView.setText(text);
        textView.setPadding(
                (int) (density * 15),
                (int) (density * vPadding),
                (int) (density * 15),
                (int) (density * vPadding));
        return textView;
    }

    /**
     * Builds a horizontal row with a square icon of iconSize pixels, followed by the text shifted
     * 5 dp to the right; the row itself has 15 dp side padding and 5 dp bottom padding.
     */
    private LinearLayout initIconItem(TextView textView, int icon, int iconSize) {
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(icon);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ll.addView(imageView, iconSize, iconSize);
        textView.setPadding((int) (density * 5), 0, 0, 0);
        ll.addView(textView);
        ll.setPadding(
                (int) (density * 15),
                0,
                (int) (density * 15),
                (int) (density * 5));
        return ll;
    }

    /**
     * Accepts only non-null, non-empty text that does not contain the lowercase substring "null"
     * anywhere; the check is case-sensitive and also matches inside longer words, so such text is
     * treated as missing.
     */
    private boolean validate(String text){
        if(text!=null && text.length()>0 && !text.contains("null"))
            return true;
        else
            return false;
    }
    /**
     * Resolves the text for a scheme entry. A term_name other than the literal string "null" is
     * looked up in the object's localized content, with "" as the default. Otherwise element_name
     * gives a guide string, except for "object_section_location", which yields nothing. An empty
     * result becomes null, so later validate checks reject it. The map must hold term_name, and
     * element_name whenever term_name is "null".
     */
    private String textTermOrElement(HashMap<String, String> map)
    {
        String text = "";
        if(!map.get("term_name").toString().equals("null"))
        {
            text = Utils.getLocalized(App.getApp().getSettings().getLocale(), map.get("term_name").toString(), obj.getContent(), "");
        }
        else if(map.get("element_name").equals("object_section_location"))
        {
            text = "";
        }
        else
            text = App.getApp().getGuideString(map.get("element_name").toString());
        if(text.compareTo("")!=0)
            return text;
        else
            return null;

    }

	private LinearLayout detailContentContainer;
    /**
     * Inflates a sticky header with the object's name and appends it to the head view, so every
     * call adds one more header. The status icon shows the visited mark first, then the in-plans
     * mark, and is hidden when neither applies; in that case the name gets 15 px side padding in
     * raw pixels, not dp.
     */
    public void addRenderStickyHeader(String nameobj)
    {
        ViewGroup stickyHeader = (ViewGroup) ContextUtils.getView(getActivity(), R.layout.sticky_header);

        ((TextView) stickyHeader.findViewById(R.id.guide_name)).setText(nameobj);

        if (obj.getIsVisited() > 0)
            ((ImageView) stickyHeader.findViewById(R.id.visiting_about_name_object)).setImageResource(R.drawable.check_added_visit);
        else if (App.getApp().getGuideData().isInPlanes(obj))
            ((ImageView) stickyHeader.findViewById(R.id.visiting_about_name_object)).setImageResource(R.drawable.check_added_visited);
        else {
            stickyHeader.findViewById(R.id.visiting_about_name_object).setVisibility(View.GONE);
            stickyHeader.findViewById(R.id.guide_name).setPadding(15, 0, 15, 0);
        }
        ((LinearLayout) view.findViewById(R.id.head)).addView(stickyHeader);

    }
    /**
     * Renders each child entry with noChild false, so child h1 and h2 entries get the default font
     * and no separator in front of them.
     */
    private void showChild(ArrayList<HashMap<String, String>>  entries, LinearLayout layout)
    {
        Iterator<HashMap<String, String>> iter = entries.iterator();
        while (iter.hasNext()) {
            HashMap<String, String> entry = iter.next();
            show(entry, layout, false);

        }

    }
    /**
     * Picks a renderer by the entry's view_type string and returns after the first match; unknown
     * types add nothing. The text is resolved once, up front, for all types, even those that do
     * not use it. Entries with view_type "dview.map" and those whose term_name is "shortName" add
     * nothing here.
     */
    private void show(HashMap<String, String> entry, LinearLayout layout, boolean noChild)
    {
        // Parent entries are marked "valid" in fillDetailContent before they reach this method;
        // any other entry renders only if its map already holds "valid" set to "true".
        if (!entry.get("valid").equals("true"))
            return ;
        String text = textTermOrElement(entry);
        if (entry.get("view_type").equals("dview.map"))
            return ;
        // addTimeEvent casts obj to Event, so a scheme may only use this view type for event
        // objects.
        if (entry.get("view_type").equals("dview.event_date"))
        {
            addTimeEvent(layout);
            return;
        }
        if (entry.get("term_name").equals("shortName"))
            return ;
        if (entry.get("view_type").equals("dview.separator"))
        {
            spaceSeparator(layout);
            return ;
        }
        if (entry.get("view_type").equals("dview.h1.sticky"))
        {
            addRenderStickyHeader(text);
            return ;
        }
        if (entry.get("view_type").equals("dview.rich_text"))
        {
            addTextView( layout, text, false);
            return ;
        }
        // Headings at the parent level (noChild true) get a separator and the regular font; the
        // same heading inside a child list is rendered as plain text.
        if (entry.get("view_type").equals("dview.h1") || entry.get("view_type").equals("dview.h2"))
        {
            addTextView( layout, text, noChild);
            return ;
        }
        if (entry.get("view_type").equals("dview.open_h"))
        {
            addClock(layout, text);
            return ;
        }
        if (entry.get("view_type").equals("dview.email"))
        {
            addEmails(layout, text);
            return ;
        }
        if (entry.get("view_type").equals("dview.url"))
        {
            addSite(layout, text);
            return ;
        }
        if (entry.get("view_type").equals("dview.phone"))
        {
            addPhones(layout, text);
            return ;
        }
        if (entry.get("view_type").equals("dview.status_info"))
        {
            addStatusInfo(layout);
            return ;
        }
        if (entry.get("view_type").equals("dview.banner"))
        {
            addBanner(layout, text);
            return ;
        }
        // The parent is resolved from the guide data at render time, and its row opens that
        // parent's detail screen.
        if (entry.get("view_type").equals("dview.parent"))
        {
            renderParentLocation(layout, getParentObj());
            return ;

        }
        if (entry.get("view_type").equals("dview.associated"))
        {
            addAssociatedObjects(layout);
            return ;
        }
        {
            // An address is added only when its text passes validate; the view is built beforehand
            // either way.
            if (entry.get("view_type").equals("dview.address"))
            {
                addIfValid(layout, text,  genTextView(text, false, 5));
            }

        }
        return ;
    }

	/**
	 * Looks up the parent of obj in the current guide data; it can be null, and callers check that
	 * before using the result.
	 */
	private GuideObject getParentObj() {
        return Utils.getParentObj(obj, App.getApp().getGuideData());
    }

    /**
     * Renders from the scheme when one exists, otherwise falls back to the fixed layout. A JSON
     * entry that fails to parse is skipped on its own, while any other exception stops the rest of
     * the rendering and leaves the views added so far in place.
     */
    private void fillDetailContent(LinearLayout _detailChld) {
        try{
            // The scheme is chosen by the object's type code; a failure here leaves scheme null,
            // which selects the fixed layout below.
            scheme = App.getApp().getGuideData().getScheme(obj.getType());
        }catch (Exception e) {
            e.printStackTrace();
        }



        if (scheme == null)
        {
            oldProcessShowView(_detailChld);
            return ;
        }
        try {

            TreeShema treeShema = new TreeShema();

            // Loads every scheme entry into the tree before Validators is built on it, because
            // validation works on the complete tree.
            for (int i = 0; i < scheme.length(); i++) {
                try {
                    treeShema.addObject(scheme.getJSONObject(i));
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            Validators validators = new Validators(treeShema);
            // Рендеринг всего
            for (int i = 0; i < treeShema.getTree().size(); i++) {
                // Each top-level entry is checked against the object, the guide data and the
                // settings; only a valid parent is shown, and its children are then rendered
                // directly under it in scheme order.
                if (validators.isValidParent(i, obj, App.getApp().getGuideData(),  App.getApp().getSettings()))
                {
                    HashMap<String, String> entry = treeShema.getParent(i);
                    entry.put("valid", "true");
                    show(entry, _detailChld,true);
                    if (treeShema.isChilds(i))
                        showChild(treeShema.getChilds(i), _detailChld);
                }
            }
            // The calendar button is appended after all scheme entries, but only for event
            // objects.
            if (obj.getType().equals("e") ) {
                addCalendar(_detailChld);
            }
        }
        catch (Exception e)
        {
            Log.d("logException", "Exception " + e.toString());
            e.printStackTrace();

        }


    }

    /**
     * Fixed order of sections: sticky header, ended notice, counts of linked routes, objects and
     * events, description and description_ blocks, event dates, linked items, parent, banners,
     * location with the map, contacts, opening hours and, for events, the calendar button.
     */
    private void oldProcessShowView(LinearLayout _detailChld)
    {
        final GuideObject parent = getParentObj();

        addRenderStickyHeader(Utils.getLocalized(App.getApp().getSettings().getLocale(), "name", obj.getContent(), obj.getDefaultName()));

        if (obj.getType().equals("e")) {
            // An event counts as ended when its stop timestamp plus the raw offset of the default
            // time zone is earlier than now; in a zone at UTC+3, for example, 10,800,000 ms are
            // added before the comparison.
            if (((Event) obj).getStopTimestamp() + TimeZone.getDefault().getRawOffset() < System.currentTimeMillis()) {
                ExtendTextView eventObjEnd = genTextView(App.getApp().getGuideString("object_event_close"), false, 5);
                _detailChld.addView(initIconItem(eventObjEnd, R.drawable.icon_event_complete_detail, (int) (density * 15)));
                eventObjEnd.setTextColor(0xFFDE5B1A);
            }
        }

        // Aссоциация маршрутов
        if (obj.getAssociatedRoutes().size() > 0) {
            // Each count row reads as a label, " - ", and the list size, for example a label
            // followed by " - 3", and is shown only when that list is non-empty.
            ExtendTextView countView = genTextView(App.getApp().getSettings().getString("gc_routes") + " - " + obj.getAssociatedRoutes().size(), false, 5);
            _detailChld.addView(initIconItem(countView, R.drawable.trip_icon_face, (int) (density * 15)));
        }

        // Связанное
        if (obj.getAssociatedObjects().size() > 0) {
            ExtendTextView countView = genTextView(App.getApp().getGuideString("object_section_summery_associated") + " - " + obj.getAssociatedObjects().size(), false, 5);
            _detailChld.addView(initIconItem(countView, R.drawable.related_objects_face, (int) (density * 15)));
        }

        // Связанные ивенты
        if (obj.getAssociatedEvents().size() > 0) {
            ExtendTextView countView = genTextView(App.getApp().getSettings().getString("gc_events") + " - " + obj.getAssociatedEvents().size(), false, 5);
            _detailChld.addView(initIconItem(countView, R.drawable.event_icon_face, (int) (density * 15)));
            divLine(_detailChld);
        }

        // Отступ заголовка и таба
        View spaceView = new View(getActivity());
        _detailChld.addView(spaceView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));

        // Описание
        String description = Utils.getLocalized(App.getApp().getSettings().getLocale(), "description", obj.getContent(), null);
        // The description is shown only when it passes validate.
        addIfValid(_detailChld, description, genTextView(description, false, 5));


        // Блоки с описаниями
        if (obj.getContent().containsKey(App.getApp().getSettings().getLocale())) {
            for (ContentItem ci : obj.getContent().get(App.getApp().getSettings().getLocale())) {
                if (ci.getName().startsWith("description_")) {
                    String value = ci.getValue();

                    // Проверка
                    if (!validate(value))
                        continue;

                    // Opening hours are skipped here because they are rendered near the end with
                    // the clock icon.
                    if (ci.getName().equals("description_openHours"))
                        continue;
                    // The block title is the guide string "object_" plus the item name, for
                    // example "object_description_history" for "description_history"; schedule and
                    // interesting items have fallback keys when that lookup gives an empty string.
                    String title_field = App.getApp().getGuideString("object_" + ci.getName());
                    if (title_field.equals("") && ci.getName().equals("description_schedule"))
                        title_field = App.getApp().getGuideString("object_event_shedule");
                    if (title_field.equals("") && ci.getName().equals("description_interesting"))
                        title_field = App.getApp().getGuideString("object_description_intresting");

                    // A title that is still empty is dropped by addIfValid, while the value row is
                    // always added for valid content.
                    addIfValid(_detailChld, title_field, genTextView(title_field, true, 5));
                    ExtendTextView valueView = genTextView(value, false, 5);
                    _detailChld.addView(valueView);

                    // Отступ заголовка и таблицы
                    _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
                }
            }
        }
        if (obj.getType().equals("e"))
            addTimeEvent(  _detailChld);
        // Aссоциация
        if (obj.getAssociatedObjects().size() + obj.getAssociatedEvents().size() + obj.getAssociatedRoutes().size() > 0) {
            // The header and the combined list appear when any of the three link lists is
            // non-empty.
            _detailChld.addView(genTextView(App.getApp().getGuideString("object_section_summery_associated"), true, 5));
            addAssociatedObjects(_detailChld);
        }

        // Родительский блок
        if (obj.getParentObject() > 0 || obj.getParentEvent() > 0 || obj.getParentRoute() > 0) {

            // A parent id can be set without the parent being found in the guide data; the whole
            // block is skipped in that case.
            if (parent != null) {

                _detailChld.addView(genTextView(App.getApp().getGuideString("object_location_parent"), true, 5));

                final ViewGroup asc = (ViewGroup) ContextUtils.getView(getActivity(), R.layout.detail_associated_object_item);
                ObjAdapter.initView(getContext(), asc, parent, App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings());
                asc.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).showFragment(newInstance(parent));
                    }
                });
                _detailChld.addView(asc);

                // Registered so that onResume re-binds the parent row as well.
                associatedObjectViews.add(new Pair<View, GuideObject>(asc, parent));

                // Отступ заголовка и таблицы
                _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
            }

        }
        // Баннеры
        if (obj.getBanners().size() > 0) {
            // Counts only the banners actually shown, so the trailing spacer appears only if at
            // least one banner passed both checks.
            int bannerCount = 0;
            for (Integer bi : obj.getBanners()) {
                final Banner banner = App.getApp().getGuideData().getBanner(bi);
                if (banner == null)
                    continue;

                // A banner is shown only when its locale equals the current settings locale.
                if (!banner.getLocale().equals(App.getApp().getSettings().getLocale()))
                    continue;

                bannerCount++;

                RelativeLayout bannerLayout = new RelativeLayout(getActivity());
                LoadingView loadingView = new LoadingView(getActivity());
                loadingView.setThickness(5);
                loadingView.setColor(0xFF8ABF52);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                // The loading indicator is added first and centred; the image added after it is
                // drawn over it once loaded.
                bannerLayout.addView(loadingView, lp);

                ImageView bannerView = new ImageView(getActivity());
                LazyImage.Options imgOpts = LazyImage.Options.create(App.getApp().getGuideData().getPathToResources() + banner.getFilePath())
                        .setCacheDir(Settings.getGuideBannersDir(getActivity(), App.getApp().getGuide()));
                Picass.load(getContext(), imgOpts, bannerView);
                bannerLayout.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                bannerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                                String url = Utils.getLocalized(App.getApp().getSettings().getLocale(), "link", banner.getContent(), null);
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((url.startsWith("http") ? "" : "http://") + url)));
                            }catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(getActivity(), App.getApp().getGuideString("object_err"), Toast.LENGTH_SHORT).show();
                            }
                    }
                });

                _detailChld.addView(bannerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (bannerCount > 0) {
                // Отступ заголовка и таблицы
                _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
            }
        }
        // Местоположение
        if ((obj.getPoints() != null && obj.getPoints().size() > 0) || (parent != null && parent.getPoints() != null && parent.getPoints().size() > 0)) {
            // This section appears when either the object or its parent has at least one point,
            // and it reveals the map fragment's view; this is why initGoogleMap must already have
            // set mapFragment.
            _detailChld.addView(genTextView(App.getApp().getGuideString("object_section_location"), true, 5));
            String address = Utils.getLocalized(App.getApp().getSettings().getLocale(), "address", obj.getContent(), null);
            addIfValid(_detailChld, address, genTextView(address, false, 5));

            mapFragment.getView().setVisibility(View.VISIBLE);
        }

        // Контакты
        String phonesS = Utils.getLocalized(App.getApp().getSettings().getLocale(), "telephone", obj.getContent(), null);
        String sitesS = Utils.getLocalized(App.getApp().getSettings().getLocale(), "url", obj.getContent(), null);
        String emailsS = Utils.getLocalized(App.getApp().getSettings().getLocale(), "email", obj.getContent(), null);
        // The contacts header and its divider appear when at least one of the three values passes
        // validate; each add* call below then checks its own value again.
        if (validate(phonesS) || validate(sitesS) || validate(emailsS))
        {
            _detailChld.addView(genTextView(App.getApp().getGuideString("object_section_contacts"), true, 5));
            divLine(_detailChld);
        }

        addPhones( _detailChld, phonesS);

        addSite( _detailChld, sitesS);

        addEmails( _detailChld, emailsS);

        // Время работы
        String openHours = Utils.getLocalized(App.getApp().getSettings().getLocale(), "description_openHours", obj.getContent(), null);
        if (validate(openHours))
            addClock(_detailChld, openHours);

        // Аддевент в календарь
        if (obj.getType().equals("e"))
            addCalendar(_detailChld);
    }

    /**
     * Formats the start and stop of the event as day, full month name and year in the settings
     * locale, with a trailing space, and joins them with " - ". DateFormat.format accepts a
     * Number, so the timestamps are taken as epoch milliseconds and shown in the device time zone.
     */
    private void addTimeEvent(LinearLayout _detailChld){

        Event event = (Event) obj;
        String myFormat = "dd MMMM yyyy ";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Utils.localeFromString(App.getApp().getSettings().getLocale()));
        String date_event = sdf.format(event.getStartTimestamp()) + " - " + sdf.format(event.getStopTimestamp());

        _detailChld.addView(genTextView(date_event, false, 5));
        // Отступ заголовка и таблицы
        View spaceView = new View(getActivity());
        _detailChld.addView(spaceView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
    }
    /**
     * An empty text view in the regular font with 1 dp vertical padding, used as a gap of roughly
     * one line height.
     */
    private void spaceSeparator(LinearLayout _detailChld)
    {
        _detailChld.addView(genTextView("", true, 1 ));
    }

    /**
     * Adds the prepared view only when title passes validate; the caller's text view is discarded
     * otherwise.
     */
    private void addIfValid(LinearLayout _detailChld, String title, ExtendTextView textView)
    {
            if (validate(title))
                _detailChld.addView(textView);
    }

	/**
	 * The banner entry is JSON text with an "image_id" number and an "a_url" string; the local obj
	 * here is this JSON object, not the field. A missing "image_id" ends in the JSONException
	 * catch and nothing is added.
	 */
	private void addBanner(LinearLayout _detailChld, String jsonTXT)
    {
        try {

            final JSONObject obj = new JSONObject(jsonTXT);
            int imageId = obj.getInt("image_id");
            Image image = App.getApp().getGuideData().getImage(imageId);

            RelativeLayout bannerLayout = new RelativeLayout(getActivity());

            LoadingView loadingView = new LoadingView(getActivity());
            loadingView.setThickness(5);
            loadingView.setColor(ContextCompat.getColor(getContext(), R.color.color_primary));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            bannerLayout.addView(loadingView, lp);
            ImageView bannerView = new ImageView(getActivity());
            LazyImage.Options imgOpts = LazyImage.Options.create(App.getApp().getGuideData().getPathToResources() + image.getFilePath())
                    .setCacheDir(Settings.getGuideBannersDir(getActivity(), App.getApp().getGuide()));
            Picass.load(getContext(), imgOpts, bannerView);
            bannerLayout.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            bannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getString throws when "a_url" is missing, and the catch then shows the
                        // error toast instead of opening anything.
                        String url = obj.getString("a_url");
                        if(url != null)
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((url.startsWith("http") ? "" : "http://") + url)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), App.getApp().getGuideString("object_err"), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            _detailChld.addView(bannerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

	/**
	 * The ended-event notice goes into the head view above the scroll content, while the count
	 * rows go into the given layout, each followed by a 10 dp spacer.
	 */
	private void addStatusInfo(LinearLayout _detailChld)
    {
        if (obj.getType().equals("e")) {
            if (((Event) obj).getStopTimestamp() + TimeZone.getDefault().getRawOffset() < System.currentTimeMillis()) {
                ExtendTextView eventObjEnd = genTextView(App.getApp().getGuideString("object_event_close"), false, 5);
                eventObjEnd.setTextColor(0xFFDE5B1A);
                ((LinearLayout) this.view.findViewById(R.id.head)).addView(initIconItem(eventObjEnd, R.drawable.icon_event_complete_detail, (int) (density * 15)));

                // Отступ заголовка и таблицы
                ((LinearLayout) this.view.findViewById(R.id.head)).addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
            }
        }

        // Aссоциация маршрутов
        if (obj.getAssociatedRoutes().size() > 0) {
            ExtendTextView countView = genTextView(App.getApp().getSettings().getString("gc_routes") + " - " + obj.getAssociatedRoutes().size(), false, 5);
            _detailChld.addView(initIconItem(countView, R.drawable.trip_icon_face, (int) (density * 15)));

            // Отступ заголовка и таблицы
            _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
        }

        // Связанное
        if (obj.getAssociatedObjects().size() > 0) {
            ExtendTextView countView = genTextView(App.getApp().getGuideString("object_section_summery_associated") + " - " + obj.getAssociatedObjects().size(), false, 5);
            _detailChld.addView(initIconItem(countView, R.drawable.related_objects_face, (int) (density * 15)));

            // Отступ заголовка и таблицы
            _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
        }

        // Связанные ивенты
        if (obj.getAssociatedEvents().size() > 0) {
            ExtendTextView countView = genTextView(App.getApp().getSettings().getString("gc_events") + " - " + obj.getAssociatedEvents().size(), false, 5);
            _detailChld.addView(initIconItem(countView, R.drawable.event_icon_face, (int) (density * 15)));

            // Отступ заголовка и таблицы
            _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
        }
    }

	/**
	 * Adds the opening hours with the clock drawable on the right and 8 dp vertical padding,
	 * followed by a 1 px spacer; invalid text adds nothing.
	 */
	private void addClock(LinearLayout _detailChld, String openHours)
    {
        if (validate(openHours))
        {
            ExtendTextView openHoursView = genTextView(openHours, false, 8);
            _detailChld.addView(openHoursView);
            openHoursView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_clock, 0);
            _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, 1);

        }
    }

	/**
	 * With h set, a separator comes first and the regular font is used; either way a 10 dp spacer
	 * follows the text.
	 */
	private void addTextView(LinearLayout _detailChld, String title, boolean h)
    {
        if (validate(title))
        {
            if(h) spaceSeparator(_detailChld);
            _detailChld.addView(genTextView(title, h, 5));
            _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
        }
    }

	private void renderParentLocation(LinearLayout _detailChld, final GuideObject parent)
    {
        addViewObject(_detailChld, parent);
    }

	/**
	 * Collects linked objects, then events, then routes, in that order, from the guide data by id,
	 * and renders one row per result, followed by a single 10 dp spacer.
	 */
	private void addAssociatedObjects(LinearLayout _detailChld)
    {
        final ArrayList<GuideObject> associated = new ArrayList<GuideObject>();
        associated.addAll(App.getApp().getGuideData().getObjects(obj.getAssociatedObjects()));
        associated.addAll(App.getApp().getGuideData().getEvents(obj.getAssociatedEvents()));
        associated.addAll(App.getApp().getGuideData().getRoutes(obj.getAssociatedRoutes()));

        // Отображение аккоциированных объектов
        for (final GuideObject associatedObj : associated) {

            addViewObject(_detailChld, associatedObj);
        }

        // Отступ заголовка и таблицы
        _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10));
    }
    /**
     * The obj parameter hides the field, so the row and its click both use the linked object
     * passed in. The row is registered for re-binding in onResume, and a 1 px spacer and a divider
     * follow it.
     */
    private void addViewObject(LinearLayout _detailChld, final GuideObject obj)
    {
        final ViewGroup asc = (ViewGroup) ContextUtils.getView(getActivity(), R.layout.detail_associated_object_item);
        ObjAdapter.initView(getActivity(), asc, obj, App.getApp().getGuide(), App.getApp().getGuideData(), App.getApp().getSettings());
        asc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).showFragment(newInstance(obj));
            }
        });
        _detailChld.addView(asc);

        associatedObjectViews.add(new Pair<View, GuideObject>(asc, obj));

        _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divLine( _detailChld);
    }

	/**
	 * Splits the phone text into one clickable row per number. Spaces are removed and semicolons
	 * become commas; if any comma remains the text is split on commas, otherwise on newlines. For
	 * example "+1 23;+4 56" becomes "+123,+456" and gives two rows.
	 */
	private void addPhones(LinearLayout _detailChld, String phonesS){
		if (validate(phonesS)) {
			phonesS = phonesS.replaceAll(" ", "");
            phonesS = phonesS.replaceAll(";", ",");
            String[] phones=null;
            if(!phonesS.contains(","))
                phones=phonesS.split("\n");
            else
                phones=phonesS.split(",");
            for (final String phone : phones) {
                // trim removes newline characters left around a comma-separated item, for example
                // "a,\nb" gives "b" for the second item.
                final ExtendTextView phoneView = genTextView(phone.trim(), false, 8);
                _detailChld.addView(phoneView);
                phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_phone, 0);
                phoneView.setTextColor(ContextCompat.getColor(getContext(), R.color.tips_text));
                phoneView.setBackgroundColor(Color.WHITE);
                phoneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_DIAL only opens the dialer with the number filled in and
                            // needs no call permission; a missing dialer app ends in the catch
                            // with the error toast.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));

							getActivity().startActivity(intent);
						}catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getActivity(), App.getApp().getGuideString("object_err"), Toast.LENGTH_SHORT).show();
						}
					}
				});

				// Отступ заголовка и таблицы
                _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divLine( _detailChld);
			}
		}
	}

	private void addSite(LinearLayout _detailChld, String sitesS){
		if (validate(sitesS)) {
			sitesS = sitesS.replaceAll(" ", "");
            sitesS = sitesS.replaceAll(";", ",");
            String[] sites=null;
            if(!sitesS.contains(","))
                sites=sitesS.split("\n");
            else
                sites=sitesS.split(",");
            for (final String site : sites) {
                final ExtendTextView siteView = genTextView(site, false, 8);
                _detailChld.addView(siteView);
                siteView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_website, 0);
                siteView.setTextColor(ContextCompat.getColor(getContext(), R.color.tips_text));
                siteView.setBackgroundColor(Color.WHITE);
                siteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((site.startsWith("http") ? "" : "http://") + site)));
                        }catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), App.getApp().getGuideString("object_err"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Отступ заголовка и таблицы
                _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divLine( _detailChld);
            }
        }
    }

	/**
	 * Uses the same splitting as addPhones, with one row per address that opens a share chooser
	 * for email.
	 */
	private void addEmails(LinearLayout _detailChld, String emailsS){
		if (validate(emailsS)) {
			emailsS = emailsS.replaceAll(" ", "");
            emailsS = emailsS.replaceAll(";", ",");
            String[] emails=null;
            if(!emailsS.contains(","))
                emails=emailsS.split("\n");
            else
                emails=emailsS.split(",");
            for (final String email : emails) {

                final ExtendTextView emailView = genTextView(email, false, 8);
                _detailChld.addView(emailView);
                emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_email, 0);
                emailView.setTextColor(ContextCompat.getColor(getContext(), R.color.tips_text));
                emailView.setBackgroundColor(Color.WHITE);
                emailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message/rfc822 type targets mail apps, and EXTRA_EMAIL expects an
                        // array of recipients; ActivityNotFoundException is a RuntimeException, so
                        // a device without a matching app gets the error toast.
                        try {
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{email});


                            getActivity().startActivity(emailIntent);
                        }catch (RuntimeException ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), App.getApp().getGuideString("object_err"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Отступ заголовка и таблицы
                _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divLine( _detailChld);
            }
        }
    }

	/**
	 * A divider that spans the full width and is 1 px high, in the divede_line colour.
	 */
	private void divLine(LinearLayout _detailChld){
        View div1 = new View(getActivity());
        div1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divede_line));
        _detailChld.addView(div1, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1));
    }
    /**
     * The button text comes from the guide strings. A click with permission already granted
     * inserts the entry and shows a toast; without permission, checkPermissions asks for it, and
     * the insert happens in onRequestPermissionsResult.
     */
    private void addCalendar(LinearLayout _detailChld){
        spaceSeparator(_detailChld);
        ExtendTextView addCalendarBTN = genTextView(App.getApp().getGuideString("object_section_calendar_calendar"), false, 8);
        _detailChld.addView(addCalendarBTN);
        addCalendarBTN.setTextColor(ContextCompat.getColor(getContext(), R.color.tips_text));
        addCalendarBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPermissions()) {
                    callRememberCalendar();
                    Toast.makeText(getActivity().getBaseContext(), "Успешно добавленно",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        _detailChld.addView(new View(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, 1);
    }

    /**
     * Writes obj, cast to Event, into the device calendar, using its start and stop timestamps and
     * its localized name as the title.
     */
    private void callRememberCalendar(){
        long startMillis = ((Event) obj).getStartTimestamp();
        long endMillis = ((Event) obj).getStopTimestamp();
        ContentResolver cr = getActivity().getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.TITLE, Utils.getLocalized(App.getApp().getSettings().getLocale(),"name", obj.getContent(), obj.getDefaultName()));
        values.put(CalendarContract.Events.DESCRIPTION, "Описание обьекта");

        // The entry goes to the calendar with id 1.
        values.put(CalendarContract.Events.CALENDAR_ID, 1L);

        // The calendar provider rejects an insert of an event that is not all-day unless
        // EVENT_TIMEZONE is set.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/London");
        values.put(CalendarContract.Events.EVENT_LOCATION, "Место назначения");

        // Checked again right before the insert, because this method is also reached from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
            return;
        }

        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        if(uri != null){
            // The provider returns the new event's URI, whose last path segment is its id; the
            // reminder row is linked to the event through that id.
            long eventID = Long.parseLong(uri.getLastPathSegment());
            ContentValues reminderValues = new ContentValues();
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID);
            reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // An alert reminder set REMINDER_ONE_DAY minutes, that is 1440, before the start.
            reminderValues.put(CalendarContract.Reminders.MINUTES, REMINDER_ONE_DAY);

            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
        }
	}
    /**
     * Returns true when the calendar write permission is held; otherwise it shows a toast, starts
     * the permission request and returns false.
     */
    private boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            Toast.makeText(getActivity().getBaseContext(), "Для добавленния в календарь необходимо Ваше разрешения",
                    Toast.LENGTH_SHORT).show();
            requestPermissions();
            return false;
        }
    }
    /**
     * Private overload with no arguments that delegates to Fragment.requestPermissions with
     * REQUEST_CODE_CALENDAR.
     */
    private void requestPermissions(){
        // The fragment's own request, so its onRequestPermissionsResult gets the answer.
        requestPermissions(new String[] {Manifest.permission.WRITE_CALENDAR},REQUEST_CODE_CALENDAR);
    }
    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_CALENDAR = 3;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        if(requestCode == REQUEST_CODE_CALENDAR){
            // Only the first result is checked, because exactly one permission is requested.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                callRememberCalendar();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Wires the bottom bar: the compass block opens the full map, the like button toggles the
     * like, and the plan button toggles plan membership. When a target point exists, it also
     * starts a repeating update of the compass and the distance.
     */
    private void initBotMenu(ViewGroup m) {
        distanceView = m.findViewById(R.id.distance);
        // The distance stays empty until the first location update below sets it.
        distanceView.setText("");

        m.findViewById(R.id.compass_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).showFragment(GoogleMapFragment.newInstance(obj));
            }
        });

        likeView = m.findViewById(R.id.likes);
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLiked) {
                    // isLiked = true assigns the field and passes the new value in one step. The
                    // server call, the guide data, obj's flag and the like count all change
                    // together, so the bar shows the new state at once.
                    Api.setLikedAsync(App.getApp().getGuide().getId(), obj, isLiked = true);
                    App.getApp().getGuideData().setLiked(obj, true);
                    obj.setIsLiked(1);
                    obj.setLikes(obj.getLikes() + 1);
                    updateBotBarButtons();
                } else {
                    Api.setLikedAsync(App.getApp().getGuide().getId(), obj, isLiked = false);
                    App.getApp().getGuideData().setLiked(obj, false);
                    obj.setIsLiked(0);
                    obj.setLikes(obj.getLikes() - 1);
                    updateBotBarButtons();
                }

            }
        });

        inPlanesView = m.findViewById(R.id.in_planes);
        inPlanesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the object removes it from every plan and pushes the plans for sync.
                if (isInPlanes) {
                    isInPlanes = false;
                    // Leaving the plans also clears the visited marks below and hides the header
                    // status icon.
                    App.getApp().getGuideData().removeFromAllPlanes(obj);
                    App.getApp().getSync().pushPlanes(App.getApp().getGuide().getId());
                    // Changes storage, obj and the isVisited field cached at creation.
                    App.getApp().getGuideData().setVisited(obj, false);
                    obj.setIsVisited(0);
                    isVisited = false;
                    view.findViewById(R.id.visiting_about_name_object).setVisibility(View.GONE);
                    updateBotBarButtons();
                } else
                    showAddWantVisitDialog();
            }
        });

        // Draws the initial state from the flags set in onCreateView.
        updateBotBarButtons();

        // The compass targets the object's first point, or its parent's first point; with neither,
        // the compass block is hidden.
        final GuideObject.Point p = getCompassPoint();

        if (p != null) {
            final View compass = view.findViewById(R.id.compass);

            final Location point = new Location("");
            point.setLatitude(p.getLat());
            point.setLongitude(p.getLon());

            // The Runnable reposts itself every 300 ms while the fragment has an activity, and
            // stops once getActivity() returns null. Without a known location it only reschedules.
            post(new Runnable() {
                @Override
                public void run() {

                    if (getActivity() != null) {
                        Location loc = ((MainActivity) getActivity()).getLastKnownLocation();
                        if (loc != null) {
                            // The arrow turns by the bearing to the point minus the device
                            // heading; a bearing of 90° with a heading of 30°, for example,
                            // rotates it by 60°.
                            compass.setRotation(loc.bearingTo(point) - loc.getBearing());

                            int distance = (int) loc.distanceTo(point);

                            // Zero or less shows nothing, more than 1000 m shows whole kilometres
                            // by integer division (2750 m gives 2), and anything else shows
                            // metres, so exactly 1000 shows 1000 with the metre label.
                            String distanceText = distance <= 0 ? ""
                                    : distance > 1000 ? String.format("%d " + App.getApp().getGuideString("object_distance_km"), distance / 1000)
                                    : String.format("%d " + App.getApp().getGuideString("object_distance_m"), distance);

                            distanceView.setText(distanceText);
                        }

                        postDelayed(this, 300);
                    }
                }
            });
        } else {
            view.findViewById(R.id.compass_block).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the object's first point, otherwise the parent's first point, otherwise null.
     */
    private GuideObject.Point getCompassPoint() {

        if (obj.getPoints() != null && obj.getPoints().size() > 0) {

            return obj.getPoints().get(0);
        } else {
            final GuideObject parent = Utils.getParentObj(obj, App.getApp().getGuideData());

            if (parent != null && parent.getPoints() != null && parent.getPoints().size() > 0) {
                return parent.getPoints().get(0);
            }
        }
        return null;
    }

    /**
     * Lets the user pick an existing plan or type a new plan name. The first listed plan starts
     * out checked, and the checkboxes behave as a single choice.
     */
    private void showAddWantVisitDialog() {
        final AppDialog dialog = new AppDialog(getActivity(), R.layout.dialog_add_want_visit);
        dialog.show();

        ((TextView) dialog.findViewById(R.id.title)).setText(App.getApp().getGuideString("object_playlists_add_to_play"));

        ((TextView) dialog.findViewById(R.id.cancel)).setText(App.getApp().getGuideString("playlist_cancel_button_name"));
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((TextView) dialog.findViewById(R.id.add)).setText(App.getApp().getGuideString("object_playlists_save"));

        final EditText edit = dialog.findViewById(R.id.new_list);
        edit.setHint(App.getApp().getGuideString("playlist_add_new_list"));

        final LinearLayout group = dialog.findViewById(R.id.list);
        for (String planeName : App.getApp().getGuideData().getPlanesList()) {
            LinearLayout llo = (LinearLayout) ContextUtils.getView(getActivity(), R.layout.detail_in_planes_item);
            final CheckBox btn = llo.findViewById(R.id.button);
            btn.setText(planeName);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the edit's focus makes a picked checkbox win over any typed name
                    // when Save is pressed.
                    edit.clearFocus();
                }
            });
            group.addView(llo, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (group.getChildCount() == 1)
                btn.setChecked(true);

            // Checking one box unchecks all the others; unchecking fires this listener with
            // isChecked false, so it does not loop.
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        for (int i = 0; i < group.getChildCount(); i++) {
                            CheckBox chkBtn = group.getChildAt(i).findViewById(R.id.button);
                            chkBtn.setChecked(buttonView == chkBtn);
                        }
                    }
                }
            });
        }

        // The header status icon is switched to the in-plans mark as soon as Save is pressed.
        dialog.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.visiting_about_name_object).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.visiting_about_name_object)).setImageResource(R.drawable.check_added_visited);

                String name = null;
                // A typed name is used only while the edit still has focus and holds text;
                // otherwise the first checked plan is used. With no name at all, the method
                // returns and the dialog stays open.
                if (edit.isFocused() && edit.getText().length() > 0)
                    name = edit.getText().toString();
                else {
                    for (int i = 0; i < group.getChildCount(); i++) {
                        CheckBox chkBtn = group.getChildAt(i).findViewById(R.id.button);
                        if (chkBtn.isChecked()) {
                            name = ((TextView) group.getChildAt(i).findViewById(R.id.button)).getText().toString();
                            break;
                        }
                    }
                }

                if (name == null)
                    return;

                // The flag, the guide data and the sync push change together; the bar is redrawn
                // only when the confirmation animation ends.
                isInPlanes = true;
                App.getApp().getGuideData().addToPlanes(name, obj);
                App.getApp().getSync().pushPlanes(App.getApp().getGuide().getId());

                Utils.hideKeyboard(edit);

                // Swaps the dialog content for the confirmation popup, and dismisses the dialog
                // once the blink animation ends.
                dialog.findViewById(R.id.content).setVisibility(View.GONE);
                View popup = dialog.findViewById(R.id.popup);
                popup.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        dialog.dismiss();

                        updateBotBarButtons();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                popup.startAnimation(anim);
            }
        });
    }

    /**
     * Redraws both bottom buttons from the cached flags and obj's like count.
     */
    private void updateBotBarButtons() {
        long likes = obj.getLikes();

        // Visited or in plans both show the active plan icon and text colour.
        if (isInPlanes || isVisited) {
            inPlanesView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.visit_active, 0, 0);
            inPlanesView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorFavoritesLikesText));
        } else {
            inPlanesView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_detail_in_planes, 0, 0);
            inPlanesView.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.btn_in_planes));
        }

        if (isLiked) {
            likeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_like_selected, 0, 0);
            likeView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorFavoritesLikesText));
        } else {
            likeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_detail_like, 0, 0);
            likeView.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.btn_detail_like));
        }

        // The count is appended only when positive, so 5 likes gives the label, a space and 5, and
        // 0 leaves just the label and a space.
        String likeStr = App.getApp().getGuideString("object_bottom_button_likes") + " " + (likes > 0 ? "" + likes : "");

        likeView.setText(likeStr);

        // Visited takes priority over in plans when choosing the label.
        if (isVisited)
            inPlanesView.setText(App.getApp().getGuideString("object_social_did_visit"));
        else if (isInPlanes)
            inPlanesView.setText(App.getApp().getGuideString("object_bottom_button_inplaylist"));
        else
            inPlanesView.setText(App.getApp().getGuideString("object_bottom_button_visited"));
    }

    /**
     * True only when an active network exists and reports that it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // clear() disposes the pending icon subscription, so its onNext cannot run against the map
        // after the fragment is destroyed.
        disposables.clear();
        super.onDestroy();
    }
}
