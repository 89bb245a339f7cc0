/*
 * Runs the app's single-activity shell: a slide-out menu, one fragment container whose screens are
 * swapped by showFragment, and a hand-kept fragments_stack that onBackPressed and goBackFragment
 * walk instead of the FragmentManager back stack. onCreate either shows the splash screen or
 * follows a deep link; a followed link goes startDeepLink, parseDeepLink, setupGuide, initMenu,
 * navigateByLink in that order. The guide must be installed in App before initMenu, because the
 * menu reads its title and counts from App state. Location runs as a separate thread of calls:
 * initLocation builds the client, onResume connects it, onConnected seeds a last location and
 * starts updates, and onPause stops and disconnects. objectOpenTime and currentObj are shared by
 * showFragment, goBackFragment, onPause, onResume and onDestroy to time how long an object card
 * stays open and report it to Firebase and Yandex Metrica.
 */
package ru.elraria.toptriptip.russia.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.yandex.metrica.YandexMetrica;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;
import ru.elraria.toptriptip.russia.database.DBGuides;
import ru.elraria.toptriptip.russia.database.DBGuidesData;
import ru.elraria.toptriptip.russia.ui.fragments.AboutFragment;
import ru.elraria.toptriptip.russia.ui.fragments.AllPhotoFragment;
import ru.elraria.toptriptip.russia.ui.fragments.CalendarFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GoogleMapFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GuideEditionFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GuidesFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectDetailFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectsFragment;
import ru.elraria.toptriptip.russia.ui.fragments.OfflineFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SearchFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SelectLanguageFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SplashScreen;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.wantvisit.WantVisitDetailFragment;
import ru.elraria.toptriptip.russia.ui.fragments.wantvisit.WantVisitFragment;
import ru.elraria.toptriptip.russia.ui.widgets.ExtendListView;
import ru.elraria.toptriptip.russia.ui.widgets.SlideMenuLayout;
import ru.elraria.toptriptip.russia.utils.GuideUDHelper;
import ru.elraria.toptriptip.russia.utils.Utils;

@SuppressWarnings({"ConstantConditions", "SameParameterValue"})
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final String F_TAG_GOOGLE_MAP_FRAGMENT = "F_TAG_GOOGLE_MAP_FRAGMENT";
    // Sent with the fine-location request in requestPermissions and matched in
    // onRequestPermissionsResult to build the location client once permission arrives.
    public static final int REQUEST_FINE_LOCATION = 2;
    public static final int REQUEST_CALENDAR = 3;

    // Cleared in onDestroy so subscriptions added to it end with the activity.
    private final CompositeDisposable disposables = new CompositeDisposable();

    private SlideMenuLayout menu;

    // View id of the highlighted menu row. 0 means none, because setActiveMenuItem only touches
    // views for ids above 0; MenuClickListenerDecorator compares taps against it.
    private int activeMenuItem;

    // Set to false once a deep link is followed, either directly or after the guide-switch dialog
    // is confirmed.
    boolean showSplash = true;


    // Plain explicit intent with no extras or data, so starting it takes the splash path in
    // onCreate rather than the deep-link path.
    public static Intent getCallingIntent(@NonNull Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window background and layout flags are set before super.onCreate and setContentView;
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content extend under the status bar while
        // insets stay fixed as bars show or hide.
        getWindow().setBackgroundDrawableResource(android.R.color.white);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_menu);

        ViewGroup topLayout = findViewById(R.id.top_layout);
        topLayout.requestTransparentRegion(topLayout);

        // Location is set up here only when Play services is available and fine location is
        // already granted. Otherwise checkPermissions has already fired a request, and
        // onRequestPermissionsResult builds the client later.
        if (checkPlayServices()) {
            if (checkPermissions())
                initLocation();
        }

        // The menu starts locked with its edge open zone hidden, so it cannot be dragged open over
        // the splash or a link target before a guide is installed.
        menu = findViewById(R.id.menu);
        setMenuEnabled(false);
        setMenuOpenZoneEnabled(false);

        // The deep-link path needs saved localization and languages plus a data URI. The first
        // path segment must be the guide id: for path /12/si/345 the segments are [12, si, 345],
        // so the guide id is 12. A non-numeric first segment makes parseInt throw, and a URI with
        // no path makes get(0) throw.
        if (App.getApp().getSettings().getLocalization() != null && App.getApp().getSettings().getLanguages() != null && getIntent() != null && getIntent().getDataString() != null) {
            deepLinkURI = Uri.parse(getIntent().getDataString());
            deepLinkGuideId = Integer.parseInt(deepLinkURI.getPathSegments().get(0));

            // A push carries both a title and a text extra; the link is then held behind a
            // non-cancelable dialog, and both extras are needed for it to appear.
            if (getIntent().hasExtra("push_title") && getIntent().hasExtra("push_text")) {
                String title = getIntent().getStringExtra("push_title");
                String message = getIntent().getStringExtra("push_text");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startDeepLink();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Declining drops the link and shows the splash without pushing it,
                        // leaving fragments_stack empty.
                        showFragment(SplashScreen.newInstance(), false, null, false);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                startDeepLink();
            }
        } else {
            showFragment(SplashScreen.newInstance(), false, null, false);
        }
    }

    public SlideMenuLayout getMenu() {
        return menu;
    }


    public int getActiveMenuItem() {
        return activeMenuItem;
    }


    // Clears the old row's activated and pressed state, then activates the new one. A menuItemId
    // of 0 or below only clears the highlight: activeMenuItem keeps its previous id, so the
    // decorator still treats that row as the active one.
    public void setActiveMenuItem(int menuItemId) {
        if (activeMenuItem > 0) {
            View last = findViewById(activeMenuItem);
            last.setActivated(false);
            last.setPressed(false);
        }
        if (menuItemId > 0) {
            activeMenuItem = menuItemId;
            View active = findViewById(menuItemId);
            active.setActivated(true);
            active.setPressed(false);
        }
    }


    // Toggles the menu and always reports the event as handled.
    public boolean onMenuPressed() {
        if (menu.isExpanded()) menu.collapse();
        else menu.expand();
        return true;
    }


    // Most items below collapse the menu, reset fragments_stack to a single GuideEditionFragment
    // that is not shown, and then push their own screen. Back from any of them therefore lands on
    // the editors' screen, because goBackFragment displays whatever the stack holds beneath.
    private void initMenuItems() {
        ((TextView) findViewById(R.id.menu_title)).setText(Utils.getLocalized(App.getApp().getSettings().getLocale(), App.getApp().getGuide().getNames(), App.getApp().getGuide().getDefaultName()));
        initMenuItem(R.id.menu_search, App.getApp().getSettings().getString("mm_search"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.collapse();
                fragments_stack.clear();
                fragments_stack.add(GuideEditionFragment.newInstance());
                showFragment(SearchFragment.newInstance(), true, null, false);
            }
        });

        initMenuItem(R.id.menu_redaction_choice, App.getApp().getSettings().getString("mm_editors"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.collapse();
                // Uses clearStack with addToBack, so the editors' screen becomes the only entry
                // and is the stack root.
                showFragment(GuideEditionFragment.newInstance(), true, null, true);
            }
        });

        initMenuItem(R.id.menu_events_calendar, App.getApp().getSettings().getString("mm_calendar"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.collapse();
                fragments_stack.clear();
                fragments_stack.add(GuideEditionFragment.newInstance());
                showFragment(new CalendarFragment(), true, null, false);
            }
        });

        initMenuItem(R.id.menu_objects, App.getApp().getSettings().getString("mm_objs"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.collapse();
                fragments_stack.clear();
                fragments_stack.add(GuideEditionFragment.newInstance());
                // itemId is filled by the map's list listener (mListener). A stored position opens
                // the objects list once at that position and is then reset to -1, so the next open
                // starts plain.
                if (itemId > -1) {
                    showFragment(ObjectsFragment.newInstance(itemId), true, null, false);
                    itemId = -1;
                } else
                    showFragment(ObjectsFragment.newInstance(), true, null, false);
            }
        });

        initMenuItem(R.id.menu_all_on_map, App.getApp().getSettings().getString("mm_map"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.collapse();
                fragments_stack.clear();
                fragments_stack.add(GuideEditionFragment.newInstance());

                GoogleMapFragment googleMapFragment = GoogleMapFragment.newInstance(null);
                // Hooks the map's list selection into itemId so that the next Objects menu tap can
                // open at the chosen item.
                googleMapFragment.setGetItemPositionListener(mListener);
                showFragment(googleMapFragment, true, null, false);

            }
        });

        initMenuItem(R.id.menu_want_visit, App.getApp().getSettings().getString("mm_visit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.collapse();
                fragments_stack.clear();
                fragments_stack.add(GuideEditionFragment.newInstance());

                showFragment(WantVisitFragment.newInstance(), true, null, false);
            }
        });

        initMenuItem(R.id.menu_offline, App.getApp().getSettings().getString("mm_offline"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.collapse();
                fragments_stack.clear();
                fragments_stack.add(GuideEditionFragment.newInstance());
                showFragment(OfflineFragment.newInstance(), true, null, false);
            }
        });

        // The guide-switch item appears only when the database holds more than one guide. It
        // clears the stack without pushing, so the stack is then empty and back goes to system
        // back.
        if (DBGuides.getGuides(App.getApp().getDatabase()).size() > 1) {
            initMenuItem(R.id.menu_region, App.getApp().getSettings().getString("mm_back_guides"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.collapse();
                    showFragment(GuidesFragment.newInstance(), false, null, true);
                }
            });
        } else {
            findViewById(R.id.menu_region).setVisibility(View.GONE);
        }

        initMenuItem(R.id.menu_about, App.getApp().getSettings().getString("mm_about"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.collapse();
                fragments_stack.clear();
                fragments_stack.add(GuideEditionFragment.newInstance());
                showFragment(AboutFragment.newInstance(), true, null, false);
            }
        });

        // Only a build whose app_name resource equals this exact string shows the bills item. It
        // opens an external page through ACTION_VIEW rather than a fragment.
        if (getString(R.string.app_name).equals("Villagio")) {
            findViewById(R.id.menu_pay_bills).setVisibility(View.VISIBLE);
            initMenuItem(R.id.menu_pay_bills, "Оплата услуг ЖКХ", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.collapse();
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://payments.example/"));
                    startActivity(myIntent);
                }
            });
        }


        // With a single language, the chooser row is hidden. Otherwise the chooser opens as the
        // only stack entry.
        if (App.getApp().getSettings().getLanguages().size() > 1) {
            initMenuItem(R.id.menu_select_language, App.getApp().getSettings().getString("mm_choose_lang"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.collapse();
                    showFragment(SelectLanguageFragment.newInstance(), true, null, true);
                }
            });
        } else {
            findViewById(R.id.menu_select_language).setVisibility(View.GONE);
        }

        // Shown only while at least one guide has a pending update; the guides screen is pushed on
        // top of the current stack, not in place of it.
        if (DBGuides.getUpdateGuidesCount(App.getApp().getDatabase()) > 0) {
            findViewById(R.id.menu_updates).setVisibility(View.VISIBLE);
            initMenuItem(R.id.menu_updates, App.getApp().getSettings().getString("gc_updates"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.collapse();
                    showFragment(GuidesFragment.newInstance());
                }
            });
        }
        Log.e("LOG", activeMenuItem + "' ");
    }

    // Each menu row must be a ViewGroup whose child at index 1 is the title TextView. The listener
    // is wrapped so that a tap on the active row does not rebuild its screen.
    private void initMenuItem(int menuItemId, String title, View.OnClickListener listener) {
        ViewGroup item = findViewById(menuItemId);
        ((TextView) item.getChildAt(1)).setText(title);
        item.setOnClickListener(new MenuClickListenerDecorator(listener, menuItemId));
    }


    // Wraps a menu row's click action. Tapping the row whose id matches activeMenuItem only
    // collapses the menu, so the screen already shown is not rebuilt or re-pushed.
    private class MenuClickListenerDecorator implements View.OnClickListener {
        View.OnClickListener clickListener;
        int currentMenuId;

        MenuClickListenerDecorator(View.OnClickListener clickListener, int menuItemId) {
            this.clickListener = clickListener;
            this.currentMenuId = menuItemId;
        }

        @Override
        public void onClick(View v) {
            if (activeMenuItem == currentMenuId) {
                menu.collapse();
            } else {
                clickListener.onClick(v);
            }
        }
    }


    // Slides the top bar out when a downward scroll begins and back in on an upward one. A
    // non-selectable header is added so the first row starts below the bar: 40 dp times density,
    // truncated to int, e.g. 40 × 2.0 = 80 px or 40 × 1.5 = 60 px.
    public void setHideTopBarOnListScroll(ExtendListView lv, final View topBarView) {
        lv.setOnExtendScrollListener(new ExtendListView.SimpleOnExtendScrollListener() {
            @Override
            public void onScrollDownStart(ExtendListView view) {
                topBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hide_title));
            }

            @Override
            public void onScrollUpStart(ExtendListView view) {
                topBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show_title));
            }
        });

        View headerView = new View(getContext()) {
            {
                setMinimumHeight((int) (40 * getResources().getDisplayMetrics().density));
            }
        };
        lv.addHeaderView(headerView, null, false);
    }


    private void initLocation() {
        // Asks for a fix at most every 80 s, accepts them as often as every 50 s, and only after
        // at least 5000 m of movement, at the priority from getLocationPriority. The client is
        // only built here; onResume does the connect.
        locationRequest = new LocationRequest().setInterval(80000).setFastestInterval(50000).setPriority(getLocationPriority()).setSmallestDisplacement(5000);

        googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                // With neither location permission granted on API 23+, the callback stops before
                // touching the fused API, so no last location is stored and no updates start.
                if (Build.VERSION.SDK_INT >= 23
                        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // The fused provider can return null, for example with no recent fix; the
                // LocationManager fallback below then fills the shared setting if it can.
                App.getApp().getSettings().setLastKnownLocation(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));

                if (App.getApp().getSettings().getLastKnownLocation() == null) {
                    App.getApp().getSettings().setLastKnownLocation(getLastKnowLocationWithLocationManager());
                }
                startLocationUpdates();
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.i("MainUI", connectionResult.toString());
            }
        }).addApi(LocationServices.API).build();
    }

    ////////////////////////// КАРТА И ГЕОЛОКАЦИЯ ///////////////////////////   начало ////////////////////////////////

    private GoogleApiClient googleApiClient;
    // Built in initLocation and reused by every startLocationUpdates call after a reconnect.
    private LocationRequest locationRequest;
    // Non-null only while updates are registered; startLocationUpdates uses it as the
    // already-running flag, and stopLocationUpdates clears it.
    private LocationListener locationListener;

    // Both point at the screen last passed to showFragment when it is exactly that class, and are
    // cleared otherwise, so permission results reach only the screen on display.
    private GoogleMapFragment googleMapFragment = null;
    private WantVisitDetailFragment wantVisitDetailFragment = null;


    // Only fine location is checked. When it is missing, the request is fired and false is
    // returned, and the answer comes back through onRequestPermissionsResult.
    private boolean checkPermissions() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions();
        return false;
    }


    private void requestPermissions() {
        ActivityCompat.requestPermissions(getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go to the shown map or want-visit screen first. At most one of the
        // two is non-null, since showFragment sets each by exact class.
        if (googleMapFragment != null) {
            googleMapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (wantVisitDetailFragment != null) {
            wantVisitDetailFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        switch (requestCode) {
            case REQUEST_FINE_LOCATION:
                // A granted fine-location result builds the location client that onCreate could not,
                // and ends here without reaching super. onResume connects it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (googleApiClient == null && checkPlayServices()) initLocation();
                    break;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public int getLocationPriority() {
        return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    public GuideUDHelper getGuideUDHelper() {
        return App.getApp().getGuideUDHelper();
    }

    // Returns false whenever Play services is not fully available. The recovery dialog, with
    // request code 1, is offered only once across launches, because the checked flag is kept in
    // settings even when the error is not recoverable.
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!App.getApp().getSettings().isGoogleServicesChecked()) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this.getContext(), 1).show();
                }
                App.getApp().getSettings().setGoogleServicesChecked(true);
            }
            return false;
        }

        return true;
    }


    // Never returns null: with no stored fix it returns a fresh Location whose latitude and
    // longitude are 0 and whose provider is GPS.
    public Location getLastKnownLocation() {

        if (App.getApp().getSettings().getLastKnownLocation() == null) {
            return new Location("GPS");
        } else {
            return App.getApp().getSettings().getLastKnownLocation();
        }
    }

    // Clearing the listener even when the client is null lets a later startLocationUpdates
    // register again after a resume.
    private void stopLocationUpdates() {
        if (googleApiClient != null && locationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
        }
        locationListener = null;
    }

    private void startLocationUpdates() {
        // && binds tighter than ||, so the last two checks form one clause: the method returns
        // when neither fine nor coarse permission is held. It also returns with no client, with a
        // listener already registered, or with the client disconnected.
        if (googleApiClient == null || locationListener != null
                || !googleApiClient.isConnected()
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The listener is stored in the same expression that registers it, so stopLocationUpdates
        // can remove exactly this instance.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // Each fix overwrites the shared setting that getLastKnownLocation and later
                // screens read.
                App.getApp().getSettings().setLastKnownLocation(location);
                Log.i("LocationUpdated", location.toString() + "");
            }
        });
    }

    ////////////////////////// КАРТА И ГЕОЛОКАЦИЯ ///////////////////////////   конец ////////////////////////////////

    Stack<BaseFragment> fragments_stack = new Stack<>();

    /**
     * открытие фрагмента с добавлением его в стек фрагментов
     */
    public void showFragment(BaseFragment fragment) {
        // Pushes the fragment without clearing the stack.
        showFragment(fragment, true, null, false);
    }

    /**
     * открытие фрагмента с возможностью добавления его в стек фрагментов
     */
    public void showFragment(BaseFragment fragment, boolean addToBack) {
        showFragment(fragment, addToBack, null, false);
    }


    // Records the position chosen in the map's list for the next Objects menu tap.
    private GoogleMapFragment.GetItemPositionListener mListener = new GoogleMapFragment.GetItemPositionListener() {
        @Override
        public void onOrderListSelected(int position) {
            itemId = position;
        }
    };

    // -1 means no pending position from the map.
    int itemId = -1;

    // Milliseconds when an object detail or photo screen became visible; 0 means no viewing
    // session is being timed.
    private Long objectOpenTime = 0L;
    // Object taken from the obj argument of the last ObjectDetailFragment shown; its id and title
    // go into the view-time reports.
    private GuideObject currentObj = null;

    @Override
    protected void onPause() {
        super.onPause();

        // Reports the viewing time in whole seconds, because integer division truncates: opened at
        // t and paused at t + 95 400 ms gives 95. Resetting to 0 keeps onDestroy from reporting
        // the same session again, and onResume starts a new one if a card is still on top.
        if (objectOpenTime > 0 && currentObj != null) {
            //огнемет в Firebase
            Bundle evt = new Bundle();
            evt.putLong("Время", (System.currentTimeMillis() - objectOpenTime) / 1000);
            evt.putString("ИдентификаторКарточки", currentObj.getId() + "");
            // The title is the first entry of the object's ru_RU content. Objects.requireNonNull
            // throws if that locale is absent, and get(0) throws on an empty list.
            evt.putString("Название", Objects.requireNonNull(currentObj.getContent().get("ru_RU")).get(0).getValue());
            App.getApp().mFirebaseAnalytics.logEvent("ВремяПросмотраКарточки", evt);

            //огнемет в Yandex
            Map<String, Object> e = new HashMap<>();
            e.put("Application", "Android");
            e.put("ИдентификаторКарточки", currentObj.getId() + "");
            e.put("Название", Objects.requireNonNull(currentObj.getContent().get("ru_RU")).get(0).getValue());
            e.put("Время", (System.currentTimeMillis() - objectOpenTime) / 1000);

            YandexMetrica.reportEvent("ВремяПросмотраКарточки", e);

            objectOpenTime = 0L;
        }

        // Updates are removed before the disconnect because removal needs the client still
        // connected; the guard in stopLocationUpdates skips it if no listener was registered.
        stopLocationUpdates();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the view timer only if the top of the stack is exactly an ObjectDetailFragment
        // or AllPhotoFragment, matching the classes that showFragment times.
        if (fragments_stack.size() > 0 && (fragments_stack.peek().getClass().equals(ObjectDetailFragment.class) || fragments_stack.peek().getClass().equals(AllPhotoFragment.class))) {
            objectOpenTime = System.currentTimeMillis();
        }

        // Connecting triggers onConnected, which seeds the last location and starts updates, so
        // tracking runs only between onResume and onPause.
        if (googleApiClient != null && !googleApiClient.isConnected()) googleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        // Reports a session still open at teardown in the same format as onPause. A session
        // already reported by onPause has objectOpenTime 0 and is skipped.
        if (objectOpenTime > 0 && currentObj != null) {
            //огнемет в Firebase
            Bundle evt = new Bundle();
            evt.putLong("Время", (System.currentTimeMillis() - objectOpenTime) / 1000);
            evt.putString("ИдентификаторКарточки", currentObj.getId() + "");
            evt.putString("Название", Objects.requireNonNull(currentObj.getContent().get("ru_RU")).get(0).getValue());
            App.getApp().mFirebaseAnalytics.logEvent("ВремяПросмотраКарточки", evt);

            //огнемет в Yandex
            Map<String, Object> e = new HashMap<>();
            e.put("Application", "Android");
            e.put("ИдентификаторКарточки", currentObj.getId() + "");
            e.put("Название", Objects.requireNonNull(currentObj.getContent().get("ru_RU")).get(0).getValue());
            e.put("Время", (System.currentTimeMillis() - objectOpenTime) / 1000);

            YandexMetrica.reportEvent("ВремяПросмотраКарточки", e);

            objectOpenTime = 0L;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    // Fallback used only when the fused provider has no last location. Any exception from the
    // providers is logged and the fix found so far, possibly null, is returned.
    private Location getLastKnowLocationWithLocationManager() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        Boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Location l = null;
        try {
            // The network fix is read first, and an enabled GPS provider then replaces it when it
            // has a fix.
            if (isNetworkEnabled) {
                if (android.os.Build.VERSION.SDK_INT >= 23 &&
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (isGPSEnabled) {
                Location gps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps != null) l = gps;
            }
        } catch (Exception ex) {
            Log.d("Exception", "Exception " + ex.toString());
        }
        return l;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        @SuppressWarnings("ConstantConditions") NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; a null active
        // network means offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * @param addToBack  добавить ли фрагмент в стек фрагментов
     * @param clearStack очистить ли стек фрагментов перед добавлением
     */
    public void showFragment(BaseFragment fragment, boolean addToBack, Bundle args, boolean clearStack) {
        // Exact class matches, so subclasses of these screens are not tracked for permission
        // forwarding or timing.
        if (fragment.getClass().equals(GoogleMapFragment.class)) {
            googleMapFragment = (GoogleMapFragment) fragment;
        } else {
            googleMapFragment = null;
        }
        if (fragment.getClass().equals(WantVisitDetailFragment.class)) {
            wantVisitDetailFragment = (WantVisitDetailFragment) fragment;
        } else {
            wantVisitDetailFragment = null;
        }

        if (fragment.getClass().equals(ObjectDetailFragment.class) || fragment.getClass().equals(AllPhotoFragment.class)) {

            // The timer starts only if none is running, so going from a detail card to its photos
            // keeps one session. currentObj is updated only from an ObjectDetailFragment that has
            // arguments.
            if (objectOpenTime == 0) objectOpenTime = System.currentTimeMillis();
            if (fragment.getClass().equals(ObjectDetailFragment.class)) {
                ObjectDetailFragment od = (ObjectDetailFragment) fragment;

                if (od.getArguments() != null) {
                    currentObj = od.getArguments().getParcelable("obj");
                }
            }
        } else if (!fragments_stack.empty() && objectOpenTime > 0 && currentObj != null && fragments_stack.peek().getClass().equals(ObjectDetailFragment.class)) {
            ObjectDetailFragment od = (ObjectDetailFragment) fragments_stack.peek();

            //огнемет в Firebase
            Bundle evt = new Bundle();
            evt.putLong("Время", (System.currentTimeMillis() - objectOpenTime) / 1000);
            evt.putString("ИдентификаторКарточки", od.obj.getId() + "");
            evt.putString("Название", Objects.requireNonNull(od.obj.getContent().get("ru_RU")).get(0).getValue());
            App.getApp().mFirebaseAnalytics.logEvent("ВремяПросмотраКарточки", evt);

            //огнемет в Yandex
            Map<String, Object> e = new HashMap<>();
            e.put("Application", "Android");
            e.put("ИдентификаторКарточки", currentObj.getId() + "");
            e.put("Название", Objects.requireNonNull(currentObj.getContent().get("ru_RU")).get(0).getValue());
            e.put("Время", (System.currentTimeMillis() - objectOpenTime) / 1000);

            YandexMetrica.reportEvent("ВремяПросмотраКарточки", e);

            objectOpenTime = 0L;
        }

        // Clearing happens before the push: clearStack with addToBack leaves just this fragment,
        // and clearStack without addToBack leaves the stack empty.
        if (clearStack) fragments_stack.clear();

        if (addToBack) fragments_stack.push(fragment);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment supplies four animation ids in setCustomAnimations order: enter, exit,
        // pop-enter, pop-exit. Committing with state loss allowed lets this run from dialog
        // callbacks after the state is saved without throwing.
        ft.setCustomAnimations(fragment.getAnimations()[0], fragment.getAnimations()[1], fragment.getAnimations()[2], fragment.getAnimations()[3]);
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * закрыть текущий фрагмент, возобновить предыдущий
     */
    public void goBackFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragments_stack.pop();
        BaseFragment fragment = fragments_stack.peek();
        // Going back onto a detail card restarts timing only if no session is running; currentObj
        // is not refreshed here and still holds the last object shown through showFragment.
        if (fragment.getClass().equals(ObjectDetailFragment.class)) {
            if (objectOpenTime == 0) {
                objectOpenTime = System.currentTimeMillis();
            }
        } else if (objectOpenTime > 0 && currentObj != null) {
            //огнемет в Firebase
            Bundle evt = new Bundle();
            evt.putLong("Время", (System.currentTimeMillis() - objectOpenTime) / 1000);
            evt.putString("ИдентификаторКарточки", currentObj.getId() + "");
            evt.putString("Название", Objects.requireNonNull(currentObj.getContent().get("ru_RU")).get(0).getValue());
            App.getApp().mFirebaseAnalytics.logEvent("ВремяПросмотраКарточки", evt);

            //огнемет в Yandex
            Map<String, Object> e = new HashMap<>();
            e.put("Application", "Android");
            e.put("ИдентификаторКарточки", currentObj.getId() + "");
            e.put("Название", Objects.requireNonNull(currentObj.getContent().get("ru_RU")).get(0).getValue());
            e.put("Время", (System.currentTimeMillis() - objectOpenTime) / 1000);

            YandexMetrica.reportEvent("ВремяПросмотраКарточки", e);

            objectOpenTime = 0L;
        }
        // The pop animations are used as enter and exit, and the forward ones as their reverse, so
        // going back plays the opposite motion of opening.
        ft.setCustomAnimations(fragment.getAnimations()[2], fragment.getAnimations()[3], fragment.getAnimations()[0], fragment.getAnimations()[1]);
        ft.replace(R.id.fragment_container, fragment);
        // A plain commit, unlike showFragment, throws if called after the state has been saved.
        ft.commit();
    }

    // Order: an open menu is collapsed first; then the top fragment may consume back by returning
    // true from its own onBackPressed; otherwise the stack is popped. With one entry or none,
    // system back runs, which finishes the activity.
    @Override
    public void onBackPressed() {

        if (menu.isExpanded()) menu.collapse();
        else if (fragments_stack.size() > 1) {
            BaseFragment top = fragments_stack.peek();
            if (top == null) super.onBackPressed();
            else if (!top.onBackPressed()) goBackFragment();
        } else
            super.onBackPressed();
    }

    // Loads the Guide row for id and installs it with its data in App. It must run before
    // initMenu, since initMenuItems reads the guide's names for the title.
    public void setupGuide(GuideData guideData, int id) {
        App.getApp().setGuide(DBGuides.getGuide(App.getApp().getDatabase(), id));
        App.getApp().setGuideData(guideData);
    }

    // Wires the slide listener and dim overlay, then builds the items. Call it only after
    // setupGuide.
    public void initMenu() {
        final View dim = findViewById(R.id.dim);
        final ViewGroup top = findViewById(R.id.fragment_container);
        menu.setOnSlideChangeListener(new SlideMenuLayout.OnSlideChangeListener() {
            @Override
            public void onScrollSizeChangeListener(SlideMenuLayout menu, int size) {
                // ratio runs from 1 at slide size 0 to 0 when |size| equals the full range. With a
                // range of 600: size -300 gives ratio 0.5, content scale 0.95 and dim alpha 0.5;
                // size 0 gives scale 0.9 and alpha 1.
                float ratio = 1f - (Math.abs((float) size)) / (float) (menu.getMaxSlide() - menu.getMinSlide());
                float top_scale = 1f - (.1f * ratio);
                // Values near the ends snap: a scale above .99 becomes exactly 1, a ratio above
                // .99 becomes 1, and one below .05 becomes 0, so the dim is removed rather than
                // left barely visible.
                if (top_scale > .99f) top_scale = 1f;
                top.setScaleX(top_scale);
                top.setScaleY(top_scale);
                if (ratio > .99f) ratio = 1f;
                if (ratio < .05) ratio = 0f;
                dim.setAlpha(ratio);
                dim.setVisibility(ratio > .05f ? View.VISIBLE : View.GONE);
            }
        });

        dim.setVisibility(View.GONE);
        // Tapping the dim overlay collapses an expanded menu; the overlay exists only while the
        // ratio is above .05.
        dim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu.isExpanded()) menu.collapse();
            }
        });

        initMenuItems();
    }

    public void setMenuEnabled(boolean en) {
        menu.setEnabled(en);
    }

    public void setMenuOpenZoneEnabled(boolean en) {
        if (!en) findViewById(R.id.menu_open_zone).setVisibility(View.GONE);
        else findViewById(R.id.menu_open_zone).setVisibility(View.VISIBLE);
    }

    // Any visibility other than GONE, including INVISIBLE, counts as enabled.
    public boolean getMenuOpenZoneEnabled() {
        return !(findViewById(R.id.menu_open_zone).getVisibility() == View.GONE);
    }

    public void expandMenu() {
        menu.expand();
    }

    // Both are set in onCreate from the intent's data URI and are required by parseDeepLink and
    // navigateByLink.
    Uri deepLinkURI;
    int deepLinkGuideId;

    // Returns the activity itself for APIs that need an Activity, such as requesting permissions
    // or showing the Play services dialog.
    public Activity getContext() {
        return this;
    }

    public void startDeepLink() {
        // A last guide id of -1 means no guide was used yet, so the link is followed without
        // asking. Otherwise confirmation is needed only when the link names a different guide.
        if (((App) getApplication()).getSettings().getLastGuideId() != deepLinkGuideId && ((App) getApplication()).getSettings().getLastGuideId() != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Переходишь в другой гид").setCancelable(false).setPositiveButton("да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    parseDeepLink(true);
                    MainActivity.this.showSplash = false;
                }
            }).setNegativeButton("нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    showFragment(SplashScreen.newInstance(), false, null, false);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            parseDeepLink(true);
            this.showSplash = false;
        }
    }

    // With deep_link true, a downloaded guide with a pending update is sent to the guides screen
    // first, with the stack cleared and nothing pushed. Then /12 alone opens the guide list; a
    // guide with no stored data opens the guides screen for id 12; otherwise the guide is
    // installed and the rest of the path is routed.
    public void parseDeepLink(boolean deep_link) {
        if (deep_link) {
            Guide guide = DBGuides.getGuide(App.getApp().getDatabase(), deepLinkGuideId);
            if (guide.isDownloaded() && guide.hasUpdate()) {
                showFragment(GuidesFragment.newInstance(false, deepLinkGuideId, true), false, null, true);
                return;
            }
        }
        GuideData deeplinkGuide = DBGuidesData.getGuideData(((App) getApplication()).getDatabase(), deepLinkGuideId);
        if (deepLinkURI.getPathSegments().size() == 1) {
            showFragment(GuidesFragment.newInstance());
        } else if (deeplinkGuide == null) {
            if (deep_link) {
                showFragment(GuidesFragment.newInstance(false, deepLinkGuideId, true), false, null, true);
            } else {
                showFragment(GuidesFragment.newInstance(false, deepLinkGuideId), false, null, true);
            }
        } else {
            // Active filters are filled from the guide data before it is installed, then the menu
            // is built for the new guide before navigating.
            App.getApp().getSettings().fillActiveFilters(deeplinkGuide);
            setupGuide(deeplinkGuide, deepLinkGuideId);
            initMenu();
            navigateByLink(deep_link);
        }
    }

    public void navigateByLink(boolean deep_link) {
        // A path ending in a section code opens that section: ev opens the calendar and si or ro
        // the objects list, each with an unshown editors' screen pushed beneath it so back leads
        // there; se makes the editors' screen the only entry. This pushes onto whatever the stack
        // already holds.
        if (deepLinkURI.getLastPathSegment().equals("ev")) {
            fragments_stack.push(GuideEditionFragment.newInstance());
            showFragment(CalendarFragment.newInstance());
        } else if (deepLinkURI.getLastPathSegment().equals("si")) {
            fragments_stack.push(GuideEditionFragment.newInstance());
            showFragment(ObjectsFragment.newInstance());
        } else if (deepLinkURI.getLastPathSegment().equals("ro")) {
            fragments_stack.push(GuideEditionFragment.newInstance());
            showFragment(ObjectsFragment.newInstance());
        } else if (deepLinkURI.getLastPathSegment().equals("se")) {
            showFragment(GuideEditionFragment.newInstance(), true, null, true);
        }
        // A numeric last segment is an entity id, and the segment before it picks the kind:
        // /12/si/345 looks up object 345 and /12/se/7 looks up tag 7. A digit run too large for
        // int, such as 99999999999, makes parseInt throw.
        if (TextUtils.isDigitsOnly(deepLinkURI.getLastPathSegment())) {
            int entityId = Integer.parseInt(deepLinkURI.getLastPathSegment());
            // With only two segments, as in /12/345, the segment before the id is the guide id. It
            // matches no kind, go stays null, and the guides screen is shown.
            if (deepLinkURI.getPathSegments().get(deepLinkURI.getPathSegments().size() - 2).equals("se")) {
                Tag t = App.getApp().getGuideData().getTag(entityId);
                // A tag that is not found still opens the editors' screen, only without a tag.
                if (t != null)
                    showFragment(GuideEditionFragment.newInstance(t), true, null, true);
                else
                    showFragment(GuideEditionFragment.newInstance(), true, null, true);

            } else {
                GuideObject go = null;
                if (deepLinkURI.getPathSegments().get(deepLinkURI.getPathSegments().size() - 2).equals("si")) {
                    go = App.getApp().getGuideData().getObject(entityId);
                }
                if (deepLinkURI.getPathSegments().get(deepLinkURI.getPathSegments().size() - 2).equals("ev")) {
                    go = App.getApp().getGuideData().getEvent(entityId);
                }
                if (deepLinkURI.getPathSegments().get(deepLinkURI.getPathSegments().size() - 2).equals("ro")) {
                    go = App.getApp().getGuideData().getRoute(entityId);
                }
                if (go != null) {
                    // Editors' and objects screens are stacked beneath the card without being
                    // shown, so back from the card leads to the objects list and then the editors'
                    // screen.
                    fragments_stack.push(GuideEditionFragment.newInstance());
                    fragments_stack.push(ObjectsFragment.newInstance());

                    //огнемет в Firebase - открытие
                    Bundle evt = new Bundle();
                    evt.putString("ИдентификаторКарточки", go.getId() + "");
                    evt.putString("Название", Objects.requireNonNull(go.getContent().get("ru_RU")).get(0).getValue());
                    evt.putString("Тип", go.getTypeTitle());
                    evt.putString("ЭкранПерехода", "Мэйн");
                    evt.putString("ИдентификаторБайндла", "" + go.getGuideId());
                    App.getApp().mFirebaseAnalytics.logEvent("ОткрытиеКарточки", evt);

                    //огнемет в Yandex
                    Map<String, Object> e = new HashMap<>();
                    e.put("Application", "Android");
                    e.put("Название", Objects.requireNonNull(go.getContent().get("ru_RU")).get(0).getValue());
                    e.put("ИдентификаторКарточки", go.getId() + "");
                    e.put("Тип", go.getTypeTitle());
                    e.put("ЭкранПерехода", "Мэйн");
                    e.put("ИдентификаторБайндла", "" + go.getGuideId());

                    YandexMetrica.reportEvent("ОткрытиеКарточки", e);

                    // Pushing the detail card goes through showFragment, which starts the view
                    // timer and records currentObj from the card's arguments.
                    showFragment(ObjectDetailFragment.newInstance(go));
                } else {
                    // An id that resolves to nothing falls back to the guides screen for this
                    // guide, clearing the stack. Only the deep-link variant passes the extra true
                    // flag.
                    if (deep_link) {
                        showFragment(GuidesFragment.newInstance(false, deepLinkGuideId, true), false, null, true);
                    } else {
                        showFragment(GuidesFragment.newInstance(false, deepLinkGuideId), false, null, true);
                    }
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////
    //
    //  Helper metods
    //
    ///////////////////////////////////////////////////////////////////////////////////


    public ConcurrentHashMap<String, Integer> getDownloadProgress() {
        // Shares the App-wide map, so progress written by one screen is visible to all;
        // ConcurrentHashMap allows writes from background work while the UI reads.
        return App.getApp().getDownloadProgress();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    //  Util metods
    //
    ///////////////////////////////////////////////////////////////////////////////////

    public static void copyAssetsToFolder(AssetManager am, String filename, String folderPath) throws IOException {

        // Copies only the files directly inside the asset folder and skips any sub-folders, with
        // no recursion. For maps containing a.png and tiles/, only folderPath/a.png is written. A
        // failed mkdirs is not checked and surfaces later as an IOException when a file is opened.
        String assetsList[] = am.list(filename);

        File path = new File(folderPath);
        if (!path.exists()) {
            path.mkdirs();
        }

        copyAsset(am, filename, folderPath, assetsList);
    }

    public static void copyAsset(AssetManager am, String filename, String folderPath, String... assets) throws IOException {


        for (String asset : assets) {
            String list[] = am.list(filename + "/" + asset);
            // A sub-folder lists entries and is skipped; a file lists none and is copied.
            if (list != null && list.length > 0) continue;
            // FileOutputStream truncates an existing file, so repeated copies overwrite it.
            // Try-with-resources closes both streams even when a read or write throws, and the
            // IOException then reaches the caller, leaving that file partly written.
            try (OutputStream output = new FileOutputStream(new File(folderPath + "/" + asset));
                 InputStream input = am.open(filename + "/" + asset)) {
                // Copies in 4 KB chunks and writes only the size bytes actually read, so the last
                // short chunk is not padded.
                byte[] buffer = new byte[4096];

                int size;
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
            }

        }
    }
}
