/*
 * Runs the startup splash: after one second it loads data on the db scheduler and chooses the next
 * screen on the UI scheduler. The background step reads cached guides, stores the server's update
 * sizes for them, then downloads localization and app data and saves them into settings and the
 * database. When no localization is available, the UI step shows an error dialog once and reposts
 * the same runnable every five seconds. Otherwise it routes to language selection, the guides
 * list, or the last guide's edition screen. hasCache is written by the background step and read by
 * the UI step.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.Empty;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.api.Api;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Language;
import ru.elraria.toptriptip.russia.data.Localization;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideUpdateInfo;
import ru.elraria.toptriptip.russia.database.DBGuides;
import ru.elraria.toptriptip.russia.database.DBGuidesData;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;
import ru.elraria.toptriptip.russia.utils.AppDialog;
import ru.elraria.toptriptip.russia.utils.WindowUtils;

public class SplashScreen extends BaseFragment {
    /**
     * Set inside the background callable and read in onSuccess, which runs after it because of
     * observeOn.
     */
    private boolean hasCache;
    /**
     * Makes the error dialog appear at most once per fragment instance, while retries continue
     * every five seconds.
     */
    private boolean showErrorDialog = true;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public SplashScreen() {
    }

    public static SplashScreen newInstance() {
        return new SplashScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAnimations(R.anim.alpha_in, R.anim.holder, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_splash, container, false);

        super.onCreate(savedInstanceState);

        WindowUtils.newInstance(getActivity()).setFullscreen(true);

        startAnimation();

        // A named anonymous Runnable is used so that the retry code can repost this same runnable.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Inside the SingleObserver below, this refers to the observer, so the runnable is
                // captured here for postDelayed.
                Runnable thisRunnable = this;
                Single.fromCallable(() -> {
                    // Загрузка данных из кеша
                    final Settings settings = App.getApp().getSettings();
                    final ArrayList<Guide> guides = DBGuides.getGuides(App.getApp().getDatabase());
                    // The cache counts only when localization, languages and at least one stored
                    // guide all exist.
                    hasCache = settings.getLocalization() != null && settings.getLanguages() != null && guides.size() > 0;
                    if (hasCache) {
                        // Проверяем, нужны ли обновления кешированным гайдам
                        final ArrayList<GuideUpdateInfo> upd = Api.isGuidesNeedUpdate(guides);

                        // A null result leaves update sizes untouched. Otherwise each update is
                        // applied to the first cached guide with the same id and stored.
                        if (upd != null) {
                            for (GuideUpdateInfo uinfo : upd) {
                                for (Guide ginfo : guides) {
                                    if (uinfo.getId() == ginfo.getId()) {
                                        ginfo.setUpdateSize(uinfo.getBytes());
                                        DBGuides.update(App.getApp().getDatabase(), ginfo);
                                        break;
                                    }
                                }
                            }
                        }
                    }


                    // Скачиваем данные
                    Localization localization = Api.getLocalization();
                    // App data is downloaded on every run, whether or not a cache exists.
                    Pair<ArrayList<Guide>, ArrayList<Language>> appData = Api.getAppData();

                    // Settings and the guide table change only when both downloads succeed, so a
                    // partial failure keeps the previous values.
                    if (localization != null && appData != null) {
                        settings.setLocalization(localization);
                        settings.setLanguages(appData.second);

                        DBGuides.update(getContext(), App.getApp().getDatabase(), appData.first);
                    }

                    // Empty stands for a failed app-data download. A Pair is returned even when
                    // the localization download failed.
                    return appData != null ? appData : Empty.INSTANCE;
                })
                        .subscribeOn(AppSchedulers.INSTANCE.db())
                        .observeOn(AppSchedulers.INSTANCE.ui())
                        .subscribe(new SingleObserver<Object>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onSuccess(Object result) {
                                // Skips the result if the fragment has lost its activity or the
                                // activity is closing.
                                if (getActivity() == null || ((Activity) getContext()).isFinishing())
                                    return;

                                // With no localization from cache or network and no app data,
                                // nothing can be shown, so the load is retried after five seconds.
                                if (App.getApp().getSettings().getLocalization() == null && result instanceof Empty) {
                                    if (showErrorDialog) {
                                        AppDialog.createSimple1BtnDialog(((Activity) getContext()),
                                                getString(R.string.dialog_title), getString(R.string.dialog_message), getString(R.string.dialog_button),
                                                (dialog, view1) -> {
                                                    dialog.dismiss();
                                                }).show();
                                        showErrorDialog = false;
                                    }

                                    postDelayed(thisRunnable, 5000);
                                } else if (App.getApp().getSettings().getLocalization() == null && result instanceof Pair) {
                                    final Pair<ArrayList<Guide>, ArrayList<Language>> appData = (Pair<ArrayList<Guide>, ArrayList<Language>>) result;
                                    if (App.getApp().getSettings().getLocalization() == null || appData.first.size() == 0 || appData.second.size() == 0) {
                                        if (showErrorDialog) {
                                            AppDialog.createSimple1BtnDialog(((Activity) getContext()),
                                                    getString(R.string.dialog_title), getString(R.string.dialog_message), getString(R.string.dialog_button),
                                                    (dialog, view1) -> {
                                                        dialog.dismiss();
                                                    }).show();
                                            showErrorDialog = false;
                                        }
                                        postDelayed(thisRunnable, 5000);
                                    }
                                } else {

                                    // Localization exists at this point. If no locale has been
                                    // chosen, the user picks a language first.
                                    if (App.getApp().getSettings().getLocale() == null)
                                        ((MainActivity) getActivity()).showFragment(SelectLanguageFragment.newInstance(), true, null, true);
                                    else {
                                        App.getApp().getSettings().commit(getContext());

                                        // Without a cache this is a first run, so language
                                        // selection is shown even though a locale is set.
                                        if (hasCache) {
                                            if (DBGuides.getGuidesCount(App.getApp().getDatabase()) > 0) {
                                                Guide guide = DBGuides.getGuide(App.getApp().getDatabase(), App.getApp().getSettings().getLastGuideId());

                                                // The last guide is opened directly only if its data
                                                // is in the database. Otherwise the guides list is
                                                // shown.
                                                if (guide != null && DBGuidesData.cached(App.getApp().getDatabase(), guide.getId())) {
                                                    // A pending, not yet downloaded update sends the
                                                    // user to the guides list for this guide after the
                                                    // cached images are cleared.
                                                    if (guide.hasUpdate() && !guide.isDownloaded()) {
                                                        Log.e("LOG", "hasUpdate");

                                                        // Clears the image cache, then logs whatever
                                                        // directories and files are still listed.
                                                        LazyImage.clear(LazyImage.getCachedFiles(getContext()));
                                                        for (Pair<File, List<File>> p : LazyImage.getCachedFiles(getContext())) {
                                                            Log.e("LOG", "dir=" + p.first + " files=" + p.second);
                                                        }

                                                        ((MainActivity) getActivity()).showFragment(GuidesFragment.newInstance(false, guide.getId()), true, null, true);
                                                    } else {
                                                        Log.e("LOG", "no update");
                                                        // Loads the stored guide data, applies its filters,
                                                        // sets it up in the activity and builds the menu
                                                        // before the edition screen is shown.
                                                        GuideData gdata = DBGuidesData.getGuideData(App.getApp().getDatabase(), guide.getId());
                                                        App.getApp().getSettings().fillActiveFilters(gdata);
                                                        ((MainActivity) getActivity()).setupGuide(gdata, guide.getId());

                                                        ((MainActivity) getActivity()).initMenu();
                                                        ((MainActivity) getActivity()).showFragment(GuideEditionFragment.newInstance(), true, null, false);
                                                    }
                                                } else {
                                                    ((MainActivity) getActivity()).showFragment(GuidesFragment.newInstance(), false, null, false);
                                                }
                                            } else ((MainActivity) getActivity()).showFragment(GuidesFragment.newInstance(), false, null, false);
                                        } else ((MainActivity) getActivity()).showFragment(SelectLanguageFragment.newInstance(), false, null, false);
                                    }

                                    // Leaves fullscreen once a destination has been chosen. The
                                    // retry branches stay fullscreen.
                                    WindowUtils.newInstance(getActivity()).setFullscreen(false);
                                }
                            }

                            // Errors are ignored and no retry is posted, so the splash stays on
                            // screen.
                            @Override
                            public void onError(Throwable e) {

                            }
                        });
            }
        }, 1000);


        return view;
    }

    @Override
    public void onDestroy() {
        // Disposes a pending load so that onSuccess cannot navigate from a destroyed fragment.
        disposables.clear();
        super.onDestroy();
    }

    public void startAnimation() {
    }
}
