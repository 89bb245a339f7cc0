/*
 * Application subclass that, at process start, sets up image loading, analytics and crash
 * reporting, opens Settings, and builds the Database and Sync objects the rest of the app reaches
 * through the static getApp(). onCreate must finish before any getter is used, since every shared
 * object and the static app reference are assigned there. The current Guide, GuideData and map
 * paths start as null and are filled in later through the setters. getGuideString needs both
 * GuideData and Settings to be present.
 */
package ru.elraria.toptriptip.russia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.TypedValue;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;
import io.reactivex.internal.functions.Functions;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import ru.elraria.toptriptip.russia.api.Api;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.database.Database;
import ru.elraria.toptriptip.russia.ui.fragments.SplashScreen;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.utils.GuideUDHelper;
import ru.elraria.toptriptip.russia.utils.Sync;

public class App extends MultiDexApplication {

    /**
     * Set at the start of onCreate and read by getApp() and dpToPx(); it is null until then.
     */
    static App app;
    private Database database;
    private Sync sync;
    private ConcurrentHashMap<String, Integer> downloadProgress;
    private GuideUDHelper guideUDHelper;
    private int notificationId = 0;

    public FirebaseAnalytics mFirebaseAnalytics;

    private Settings settings;
    private Guide guide;
    private GuideData guideData;
    private String mapResourcesDirPath;
    private String mapCreatorFilePath;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that getApp() already works for anything called later in this method.
        app = this;

        // Picasso accepts a singleton only before its first use, so it is built here at startup.
        // The downloader's disk cache cap is Integer.MAX_VALUE bytes.
        Picasso picasso = new Picasso.Builder(getApplicationContext())
                .memoryCache(new LruCache(27000))
                .downloader(new OkHttpDownloader(this, Integer.MAX_VALUE))
                .loggingEnabled(true)
                .build();
        Picasso.setSingletonInstance(picasso);


        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(getString(R.string.app_metrica_token)).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(app);

        settings = Settings.open(this);
        // First-launch registration runs once, because the flag is cleared and committed right
        // away and later launches skip this block.
        if (settings.isFirstLaunch()) {
            Api.gcmSet(this, "*", new ArrayList<Integer>());
            settings.setFirstLaunch(false);
            settings.commit(this);
        }
        database = new Database(this);
        // Settings must be opened before this line because Sync receives it. getEmail may pass
        // null here.
        sync = Sync.getInstance(getEmail(), settings, database, this);
        downloadProgress = new ConcurrentHashMap<>();
        guideUDHelper = new GuideUDHelper();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Errors that RxJava cannot deliver to any subscriber go to this consumer, which ignores
        // them instead of passing them to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(Functions.emptyConsumer());

        Fabric.with(this, new Crashlytics());
    }

    /**
     * Returns the name of the first account of type com.google. When there is none, indexing [0]
     * throws, the exception is caught and null is returned.
     */
    private String getEmail() {
        AccountManager accountManager = AccountManager.get(this);
        Account account = null;
        try {
            account = accountManager.getAccountsByType("com.google")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return account == null ? null : account.name;
    }

    public Database getDatabase() {
        return database;
    }

    public Sync getSync() {
        return sync;
    }

    public ConcurrentHashMap<String, Integer> getDownloadProgress() {
        return downloadProgress;
    }

    public GuideUDHelper getGuideUDHelper() {
        return guideUDHelper;
    }

    public BaseFragment getFirst() {
        return SplashScreen.newInstance();
    }

    /**
     * Returns the current value and then increments it, so calls give 0, 1, 2 and so on. The
     * counter is held only in memory, so it restarts at 0 in each new process.
     */
    public int getNotificationId() {
        return notificationId++;
    }

    public Guide getGuide() {
        return guide;
    }

    public GuideData getGuideData() {
        return guideData;
    }

    public void setGuideData(GuideData guideData) {
        this.guideData = guideData;
    }

    public void setGuide(Guide guide) {
        this.guide = guide;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }

    public static App getApp() {
        return app;
    }

    /**
     * Looks up the category text in the current GuideData for the locale held by Settings.
     */
    public String getGuideString(String category) {
        return getGuideData().getString(getSettings().getLocale(), category);
    }

    public void setMapResourcesDirPath(String path) {
        this.mapResourcesDirPath = path;
    }

    public String getMapResourcesDirPath() {
        return mapResourcesDirPath;
    }

    public String getMapCreatorFilePath() {
        return mapCreatorFilePath;
    }

    public void setMapCreatorFilePath(String mapCreatorFilePath) {
        this.mapCreatorFilePath = mapCreatorFilePath;
    }

    /**
     * Converts density-independent pixels to pixels for the app's display and truncates the
     * result. At density 1.5, 15 dp gives 22.5, which is returned as 22. It needs onCreate to have
     * set app.
     */
    public static int dpToPx(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, app.getResources().getDisplayMetrics());
    }
}
