/*
 * Shows the offline-mode screen for the current guide: a one-page ViewPager whose single page
 * shows the guide cover, a size line and one of three action blocks (download, downloading with
 * progress, or delete). Which block is shown comes from shared app state: the guide's downloaded
 * flag and the app-wide download-progress map keyed by identifier. While a download runs, a
 * Handler re-reads that map every 500 ms until the view detaches. The fragment binds to the Play
 * billing service in onResume and unbinds in onPause, and every connect or disconnect triggers
 * updateMapContainer. That method builds nothing until mapInitialized is true.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.IInAppBillingService;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.api.Api;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.MapRegions;
import ru.elraria.toptriptip.russia.database.DBGuides;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;
import ru.elraria.toptriptip.russia.ui.widgets.LoadingView;
import ru.elraria.toptriptip.russia.utils.AppDialog;
import ru.elraria.toptriptip.russia.utils.ContextUtils;
import ru.elraria.toptriptip.russia.utils.OfflineScreenHelper;
import ru.elraria.toptriptip.russia.utils.Picass;
import ru.elraria.toptriptip.russia.utils.Utils;

public class OfflineFragment extends BaseFragment {

    private ViewPager pager;
    /**
     * Runs the directory deletions and the cache-size lookup for this screen; onDestroy releases
     * it.
     */
    private OfflineScreenHelper offlineScreenHelper = new OfflineScreenHelper();

    /**
     * Takes no arguments, so nothing is stored in a Bundle and the screen rebuilds everything from
     * App state.
     */
    public static OfflineFragment newInstance() {
        return new OfflineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_offline, container, false);
        new HamburgerMenuDelegate(v, getActivity()).init();
        ((MainActivity) getActivity()).setActiveMenuItem(R.id.menu_offline);

        ((TextView) v.findViewById(R.id.title)).setText(App.getApp().getGuideString("main_menu_offline_btn"));
        // The pager always holds exactly one page, which is the guide card built by getGuideView.
        pager = v.findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Builds a fresh guide view every time the page is instantiated, so the download
                // state is re-read from App on each rebuild.
                View v = getGuideView();
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same View that instantiateItem returned as the page key.
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page key is the View itself, so identity comparison is enough.
                return object == view;
            }
        });

        // Created here so it already exists when onResume binds with it, since onResume always
        // runs after onCreateView.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the raw binder in the AIDL proxy; from now on getPurchaseBundle can reach
                // the service.
                billingService = IInAppBillingService.Stub.asInterface(service);
                updateMapContainer();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With the service null, getBuyIntent throws, the catch in getPurchaseBundle
                // absorbs it, and that method returns null.
                billingService = null;
                updateMapContainer();
            }
        };

        return v;
    }

    /**
     * Set by getMapView and cleared of children at the start of each updateMapContainer run; it
     * stays null until getMapView has run.
     */
    private ViewGroup mapBlockContainer;
    private ServiceConnection serviceConnection;
    private IInAppBillingService billingService;
    /**
     * Starts false, and while it is false both updateMapContainer and uninstallAllMapPackages
     * return early.
     */
    private boolean mapInitialized;

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the bindService in onResume, so each resume/pause cycle holds exactly one
        // binding.
        getActivity().unbindService(serviceConnection);
        // The binding is gone after unbind, so the stale proxy is dropped at once instead of
        // waiting for onServiceDisconnected.
        billingService = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The explicit package is required because Android rejects implicit service intents in
        // bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; the result arrives later through
        // onServiceConnected on the main thread.
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private View getMapView() {
        // Builds the map page and keeps its inner container in mapBlockContainer, so that
        // updateMapContainer can rebuild the block in place.
        View view = ContextUtils.getView(getActivity(), R.layout.offline_map);
        ((TextView) view.findViewById(R.id.detail_title)).setText(App.getApp().getSettings().getString("off_m_toptitle"));
        ((TextView) view.findViewById(R.id.detail_info)).setText(App.getApp().getSettings().getString("off_m_text_off_download"));
        ((TextView) view.findViewById(R.id.switcher)).setText(App.getApp().getGuideString("offline_mode_download_guide"));
        mapBlockContainer = (ViewGroup) view.findViewById(R.id.container);
        updateMapContainer();
        return view;
    }

    private String getPurchaseItem() {
        // The product id comes from the guide's map-region data rather than being fixed in code.
        return App.getApp().getGuideData().getMapRegions().getProductId();
    }

    private Bundle getPurchaseBundle() {
        Bundle bundle = null;
        try {
            // Billing API version 3, item type "inapp", no developer payload; the returned Bundle
            // carries the response code and the buy PendingIntent.
            bundle = billingService.getBuyIntent(3,
                    getActivity().getPackageName(),
                    getPurchaseItem(),
                    "inapp", null);
        } catch (Exception e) {
            // Any failure, including a null service or a RemoteException, is printed and yields a
            // null bundle.
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Rebuilds the map block from shared state, and is called again by its own poller, the abort
     * dialog and the delete callback whenever that state changes.
     */
    final void updateMapContainer() {
        if (!mapInitialized) {
            return;
        }

        if (mapBlockContainer != null) {
            // Old children are cleared first, so repeated calls never stack duplicate blocks.
            mapBlockContainer.removeAllViews();
        }
        getPurchaseBundle();

        // Copies every map of the region set; an empty list selects the delete block below.
        ArrayList<MapRegions.Map> purchased = new ArrayList<>();
        for (MapRegions.Map map : App.getApp().getGuideData().getMapRegions().getMaps()) {
            purchased.add(map);
        }

        // A progress entry under the region identifier means a map download is running.
        if (App.getApp().getDownloadProgress().containsKey(App.getApp().getGuideData().getMapRegions().getIdentifer())) {
            final View view = ContextUtils.getView(getActivity(), R.layout.offline_map_block_downloading);
            ((TextView) view.findViewById(R.id.text)).setText(App.getApp().getGuideString("offline_mode_downloading_map"));
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // Turned off on detach so the queued runnable stops rescheduling itself.
                boolean updates = true;

                {
                    // Polls the map download progress every 500 ms while the view is attached
                    Handler handler = new Handler();
                    // The first poll is posted right away; each later poll reschedules itself only
                    // while the download is still running.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!updates) {
                                return;
                            }

                            // If the entry is removed, for example by the abort dialog, the
                            // runnable returns without rescheduling and polling ends.
                            if (App.getApp().getDownloadProgress().containsKey(App.getApp().getGuideData().getMapRegions().getIdentifer())) {
                                int progress = App.getApp().getDownloadProgress().get(App.getApp().getGuideData().getMapRegions().getIdentifer());
                                // Negative or 100 marks the end of the download, so the block is
                                // rebuilt instead of updated. For example, 42 sets the bar to 42
                                // and the label to "... 42%", then polls again in 500 ms.
                                if (progress < 0 || progress == 100) {
                                    updateMapContainer();
                                } else {
                                    ((LoadingView) view.findViewById(R.id.progress)).setProgress(progress);
                                    ((TextView) view.findViewById(R.id.text)).setText(App.getApp().getGuideString("offline_mode_downloading_map") + " " + progress + "%");
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Runs once per view; removing the listener here keeps a detached view from
                    // holding on to this listener.
                    view.removeOnAttachStateChangeListener(this);
                    updates = false;
                }
            });
            // Abort asks for confirmation; only the second button changes state.
            view.findViewById(R.id.abort).setOnClickListener(v -> {
                AppDialog.createSimple2BtnDialog(getActivity(),
                        App.getApp().getGuideString("map_purchase_caption"),
                        App.getApp().getSettings().getString("gc_cancel_alert"),
                        App.getApp().getSettings().getString("gc_no"),
                        (d, view1) -> {
                            d.dismiss();
                        },
                        App.getApp().getSettings().getString("cancel"),
                        (d, view1) -> {
                            // Removing the entry both stops the poller (its key check fails) and
                            // makes the rebuild choose the non-downloading branch.
                            App.getApp().getDownloadProgress().remove(App.getApp().getGuideData().getMapRegions().getIdentifer());
                            updateMapContainer();
                            d.dismiss();
                        }).show();
            });
        } else {
            // Reached only when no map download is in progress.
            if (purchased.size() == 0) {
                View removeView = ContextUtils.getView(getActivity(), R.layout.offline_map_block_downloaded);
                ((TextView) removeView.findViewById(R.id.delete)).setText(App.getApp().getGuideString("offline_mode_delete_guide"));
                removeView.setOnClickListener(view -> AppDialog.createSimple2BtnDialog(getActivity(),
                        App.getApp().getGuideString("main_menu_offline_btn"),
                        App.getApp().getGuideString("map_delete_alert_text"),
                        App.getApp().getSettings().getString("gc_no"),
                        (dialog, which) -> dialog.dismiss(),
                        App.getApp().getSettings().getString("gc_yes"),
                        (dialog, which) -> {
                            dialog.dismiss();
                            // Persists the current guide record before its map files are removed.
                            DBGuides.update(App.getApp().getDatabase(), App.getApp().getGuide());
                            // Deletes the installed-maps and map-cache directories; when done, the
                            // callback uninstalls packages and then rebuilds the block.
                            offlineScreenHelper.removeData(new Runnable() {
                                        @Override
                                        public void run() {
                                            uninstallAllMapPackages();
                                            updateMapContainer();
                                        }
                                    },
                                    Settings.getInstalledMapsDir(getActivity()),
                                    Settings.getMapCacheDir(getActivity()));
                        }
                ).show());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 is handled; any other result is passed through to super and
        // otherwise ignored.
        if (requestCode == 1001) {
            // Read before the result code is checked.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // The value is discarded: the call only checks that productId exists, and a
                    // missing key throws JSONException, which leads to the error dialog.
                    jo.getString("productId");
                    updateMapContainer();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCantPurchaseMapDialog();
                }
            }
        }
    }

    private void showCantPurchaseMapDialog() {
        // Shown with an empty title, so only the message and the done button appear.
        AppDialog.createSimple1BtnDialog(getActivity(),
                "",
                App.getApp().getGuideString("map_purchase_dismiss_error"),
                App.getApp().getSettings().getString("done"),
                (d, v) -> d.dismiss()).show();
    }

    /**
     * Builds the guide card: a cover image, a localized name and a size line, then hands the view
     * to updateGuideContainer to pick the action block.
     */
    private View getGuideView() {
        final View view = ContextUtils.getView(getActivity(), R.layout.offline_guide);
        // Picks the name for the current locale from the guide's name map, passing the default
        // name as the fallback.
        final String guideName =
                Utils.getLocalized(
                        App.getApp().getSettings().getLocale(),
                        App.getApp().getGuide().getNames(),
                        App.getApp().getGuide().getDefaultName()
                );
        ImageView imageView = view.findViewById(R.id.image);
        // The cover path is the guide resource path, a "/" and the cover's relative path, and the
        // image is cached in the guide's files directory.
        LazyImage.Options opts =
                LazyImage.Options
                        .create(App.getApp().getGuide().getPathToResources() + "/" + App.getApp().getGuide().getCover().getCoverPath())
                        .setCacheDir(Settings.getGuideFiesDir(getActivity(), App.getApp().getGuide()));
        // The spinner stays visible until Picasso reports either success or error; both hide it.
        view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        Picass.load(getContext(), opts, imageView, new Callback() {
            @Override
            public void onSuccess() {
                view.findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                view.findViewById(R.id.loading).setVisibility(View.GONE);
            }
        });

        ((TextView) view.findViewById(R.id.detail_title)).setText(guideName);
        ((TextView) view.findViewById(R.id.download_text)).setText(App.getApp().getGuideString("offline_mode_download_guide"));
        {
            // Converts bytes to whole megabytes by integer division; 157,286,400 bytes gives 150
            // mb.
            long totalmb = App.getApp().getGuide().getSizes().getDependsOnModelTotal() / 1024 / 1024;
            ((TextView) view.findViewById(R.id.download_size))
                    .setText(App.getApp()
                            .getGuideString("offline_mode_map_size") + " " + totalmb + " mb");
        }
        ((TextView) view.findViewById(R.id.downloading_text)).setText(App.getApp().getGuideString("offline_mode_downloading"));
        ((TextView) view.findViewById(R.id.progress_text)).setText("");
        ((TextView) view.findViewById(R.id.delete_text)).setText(App.getApp().getGuideString("offline_mode_delete_guide"));
        updateGuideContainer(view);
        return view;
    }

    private long getFreeSpace() {
        // Measures the volume that holds the external "installedMaps" files directory.
        StatFs stat = new StatFs(getActivity().getExternalFilesDir("installedMaps").getPath());
        // Available blocks times block size, then bytes to MB with truncation: 1000 blocks of 4096
        // bytes is 4,096,000 bytes, which gives 3.
        return (stat.getAvailableBlocks()) * (stat.getBlockSizeLong()) / 1024 / 1024;
    }

    /**
     * Shows exactly one of three states: downloading when a progress entry exists, delete when the
     * guide is downloaded, otherwise download. The poller, the dialogs and the buttons call it
     * again to switch state.
     */
    final void updateGuideContainer(final View view) {
        // Only a warning toast; the download button is still offered when space is short.
        if (getFreeSpace() < App.getApp().getGuide().getSizes().getDependsOnModelTotal() / 1024 / 1024) {
            Toast.makeText(getActivity(), App.getApp().getSettings().getString("global_free_space_warning"), Toast.LENGTH_SHORT).show();
        }

        // Called before any guide state is read below.
        Utils.validateDUState((MainActivity) getActivity(), App.getApp().getGuide());
        final View download = view.findViewById(R.id.download);
        final View downloading = view.findViewById(R.id.downloading);
        final View delete = view.findViewById(R.id.delete);
        final View deleteCache = view.findViewById(R.id.delete_cache);
        if (App.getApp().getGuide().isDownloaded()) {
            String guideName =
                    Utils.getLocalized(
                            App.getApp().getSettings().getLocale(),
                            App.getApp().getGuide().getNames(),
                            App.getApp().getGuide().getDefaultName()
                    );
            // Fills the two "%@" slots in order, so "Guide %@, %@" becomes "Guide X, 150 mb".
            String infoText = App.getApp().getGuideString("offline_mode_text_offline_guide").replaceFirst("%@", guideName).replaceFirst("%@",
                    App.getApp().getGuide().getSizes().getDependsOnModelTotal() / 1024 / 1024 + " mb");
            ((TextView) view.findViewById(R.id.detail_info)).setText(
                    infoText);
        } else {
            ((TextView) view.findViewById(R.id.detail_info)).setText(App.getApp().getGuideString("offline_mode_text_guide"));
        }
        // The progress entry has priority over the downloaded flag, so an update of a downloaded
        // guide shows the downloading block.
        if (App.getApp().getDownloadProgress().containsKey(App.getApp().getGuide().getIdentifer())) {
            download.setVisibility(View.GONE);
            downloading.setVisibility(View.VISIBLE);
            delete.setVisibility(View.GONE);
            deleteCache.setVisibility(View.GONE);
            // A download that runs while the guide is already downloaded is treated as an update,
            // which picks the alert title and the label prefix.
            final boolean isUpdating = App.getApp().getGuide().isDownloaded();
            final String alertTitle = App.getApp().getSettings().getString(isUpdating ? "gc_updating" : "gc_loading_the_guide");
            downloading.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                boolean updates = true;

                {
                    // Polls the guide download progress every 500 ms while the view is attached
                    Handler handler = new Handler();
                    // Computed once when the listener is created; for example the label becomes
                    // the prefix followed by "42%".
                    final String progressPrefix = (isUpdating ? App.getApp().getSettings().getString("online_update")
                            : App.getApp().getSettings().getString("off_g_downloading")) + ": ";
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!updates) {
                                return;
                            }

                            if (App.getApp().getDownloadProgress().containsKey(App.getApp().getGuide().getIdentifer())) {
                                int progress = App.getApp().getDownloadProgress().get(App.getApp().getGuide().getIdentifer());
                                // Negative or 100 ends the download and rebuilds the card; 0 shows
                                // the processing text rather than "0%".
                                if (progress < 0 || progress == 100) {
                                    updateGuideContainer(view);
                                } else {
                                    ((TextView) view.findViewById(R.id.progress_text)).
                                            setText(progress > 0 ?
                                                    (progressPrefix) + progress + "%" :
                                                    App.getApp().getSettings().getString("off_g_processing")
                                            );
                                    ((LoadingView) view.findViewById(R.id.progress)).setProgress(progress);
                                    handler.postDelayed(this, 500);
                                }
                            }

                        }
                    });
                }

                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // v is the downloading block this listener was added to, so the listener
                    // removes itself from that view.
                    v.removeOnAttachStateChangeListener(this);
                    updates = false;
                }
            });
            view.findViewById(R.id.abort).setOnClickListener(v -> {
                AppDialog.createSimple2BtnDialog(getActivity(), alertTitle,
                        App.getApp().getSettings().getString("gc_cancel_alert"),
                        App.getApp().getSettings().getString("gc_no"),
                        (d, view1) -> {
                            d.dismiss();
                        },
                        App.getApp().getSettings().getString("cancel"),
                        (d, view1) -> {
                            try {
                                // Failures are printed and ignored, so the progress entry below is
                                // still removed and the card leaves the downloading state.
                                App.getApp().getGuideUDHelper().abortDownloading(App.getApp().getGuide());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            App.getApp().getDownloadProgress().remove(App.getApp().getGuide().getIdentifer());
                            updateGuideContainer(view);
                            d.dismiss();
                        }).show();
            });
        } else if (App.getApp().getGuide().isDownloaded()) {
            download.setVisibility(View.GONE);
            downloading.setVisibility(View.GONE);
            delete.setVisibility(View.VISIBLE);
            deleteCache.setVisibility(View.GONE);
            // findViewById returns the view itself when its id matches, so the listener goes on
            // the delete block.
            delete.findViewById(R.id.delete).setOnClickListener(v -> {
                AppDialog.createSimple2BtnDialog(getActivity(),
                        App.getApp().getGuideString("main_menu_offline_btn"),
                        App.getApp().getSettings().getString("gc_delete_alert"),
                        App.getApp().getSettings().getString("gc_no"),
                        (d, view1) -> {
                            d.dismiss();
                        },
                        App.getApp().getSettings().getString("gc_yes"),
                        (d, view1) -> {
                            d.dismiss();
                            // The flag is cleared and saved before the files are removed, so a
                            // restart during deletion does not show a downloaded guide.
                            App.getApp().getGuide().setIsDownloaded(false);
                            DBGuides.update(App.getApp().getDatabase(), App.getApp().getGuide());
                            offlineScreenHelper.removeData(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateGuideContainer(view);
                                        }
                                    },
                                    Settings.getGuideDataFilesDir(getActivity(), App.getApp().getGuide()));

                            // The guide id is passed as a string.
                            Api.gcmRemove(getActivity(), App.getApp().getGuide().getId() + "");
                        }
                ).show();
            });
        } else {
            download.setVisibility(View.VISIBLE);
            downloading.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            deleteCache.setVisibility(View.VISIBLE);
            // The download is started first, so the refresh right after it can already find the
            // new progress entry and show the downloading block.
            download.setOnClickListener(v -> {
                Utils.runGuideDU((MainActivity) getActivity(), App.getApp().getGuide());
                updateGuideContainer(view);
            });
            ((TextView)deleteCache.findViewById(R.id.delete_cache_text)).setText(App.getApp().getGuideString("offline_mode_cash_guide"));
            deleteCache.setOnClickListener(v -> {
                // Deletes only the guide's objects directory; afterwards the label is set to show
                // 0 mb, without measuring the size again.
                offlineScreenHelper.removeData(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)deleteCache.findViewById(R.id.delete_cache_text)).setText(App.getApp().getGuideString("offline_mode_cash_guide") + "(" + 0 + " mb)" );
                    }
                }, Settings.getGuideObjsDir(getActivity(), App.getApp().getGuide()));
            });
            // The size arrives in bytes through the callback and is shown in whole MB, for example
            // 5,242,880 gives 5 mb.
            offlineScreenHelper.getGuideObjsDirSize(getActivity(),
                    size -> ((TextView)deleteCache.findViewById(R.id.delete_cache_text)).setText(App.getApp().getGuideString("offline_mode_cash_guide") + "(" + size / 1024 / 1024 + " mb)" )
                    );
        }
    }


    /**
     * Shows a toast and does nothing else while the map is not initialized.
     */
    final void uninstallAllMapPackages() {
        if (!mapInitialized) {
            Toast.makeText(getContext(), R.string.map_not_yet_initialized, Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> packagesWithinCategory = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        // The helper is released before super.onDestroy, while the fragment still exists.
        offlineScreenHelper.onDestroy();
        super.onDestroy();
    }

}
