/*
 * Holds app-wide preferences and is persisted by Java serialization to settings.dat in the app
 * files folder: open restores it and commit writes the whole object back. Non-transient fields
 * (localization, languages, locale, tip flags, launch count, last guide, user data) survive
 * restarts. Transient fields hold session state and come back from a restore with Java defaults,
 * not their initializers. Static helpers lay out the storage folders: g<id>/data with mapPins,
 * banners and objs below it. incLaunch, setShowGuidesScreenTips and setUserData commit at once;
 * other setters change memory only until commit runs.
 */
package ru.elraria.toptriptip.russia.data;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;
import ru.elraria.toptriptip.russia.utils.SerializableUtils;
import ru.elraria.toptriptip.russia.utils.Utils;

public class Settings implements Serializable {
    private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(Settings.class);

    private Localization localization = null;
    private ArrayList<Language> languages = null;
    private String locale = null;
    private boolean showGuidesScreenTips = true;
    private int launch = 0;
    /**
     * A new Settings starts at -1; the value is persisted, unlike currentGuideId.
     */
    private int lastGuideId = -1;
    /**
     * These ...TipShow flags are persisted, so clearing one lasts across restarts; the
     * ...TipShowed twins below are transient and reset on every restore.
     */
    private boolean menuTipShow = true;
    private boolean wantVisitTipShow = true;
    private boolean redactionChoiceTipShow = true;
    private boolean calendarTipShow = true;
    private boolean objectsTipShow = true;
    private boolean mapTipShow = true;

    private boolean ratedShow = true;
    private boolean firstLaunch = true;

    private UserData userData;

    /**
     * After deserialization every transient field holds its Java default (0, null, false) whatever
     * its initializer says; the initializers here match those defaults.
     */
    private transient int currentGuideId = 0;
    private transient Location lastKnownLocation = null;
    private transient boolean googleServicesChecked = false;
    private transient HashSet<Integer> activeFilters = null;
    private transient boolean rateChecked = false;
    private transient boolean menuTipShowed = false;
    private transient boolean wantVisitTipShowed = false;
    private transient boolean redactionChoiceTipShowed = false;
    private transient boolean calendarTipShowed = false;
    private transient boolean objectsTipShowed = false;
    private transient boolean mapTipShowed = false;


    /**
     * Uses the app-specific external folder when external storage is mounted, otherwise a folder
     * under internal files, and creates it. An empty name gives the root folder used for
     * settings.dat. If anything throws, including mkdirs on a null folder from
     * getExternalFilesDir, it shows a short toast about disk space or write permission and returns
     * the file as it stands, possibly null. Synchronized on the class so concurrent callers create
     * folders one at a time.
     */
    public static synchronized File getFilesDir(Context context, String name) {
        File file = null;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                file = context.getExternalFilesDir(name);
            } else {
                file = new File(context.getFilesDir(), name);
            }
            file.mkdirs();
        } catch (Exception e) {
            Toast.makeText(context, "У вас недостаточно места на диске. Или необходимо разрешить запись на диск в настройках", Toast.LENGTH_SHORT).show();
        }
        return file;

    }

    /**
     * For guide id 7 this is the folder "g7" under the files root.
     */
    public static File getGuideFiesDir(Context context, Guide guide) {
        return getFilesDir(context, "g" + guide.getId());
    }
    public static File getMapCacheDir(Context context) {
        return getFilesDir(context, "mapCache");
    }

    /**
     * Only the g<id> folder is created by getFilesDir; "data" and the folders built from it are
     * plain paths that callers must create themselves.
     */
    public static File getGuideDataFilesDir(Context context, Guide guide) {
        return new File(getGuideFiesDir(context, guide), "data");
    }

    public static File getGuidePinsDir(Context context, Guide guide) {
        return new File(getGuideDataFilesDir(context, guide), "mapPins");
    }

    public static File getGuideBannersDir(Context context, Guide guide) {
        return new File(getGuideDataFilesDir(context, guide), "banners");
    }

    public static File getInstalledMapsDir(Context context) {
        return getFilesDir(context, "installedMaps");
    }

    public static File getGuideObjsDir(Context context, Guide guide) {
        return new File(getGuideDataFilesDir(context, guide), "objs");
    }

    /**
     * The folder name comes from Utils.objToId.
     */
    public static File getObjFilesDir(Context context, Guide guide, GuideObject object) {
        return new File(getGuideObjsDir(context, guide), Utils.objToId(object));
    }

    public static String getMapDataFolder(Context context) throws Exception {
        return Settings.getFilesDir(context, "maps").getAbsolutePath();
    }

    /**
     * Reads the same settings.dat that commit writes.
     */
    public static Settings open(Context context) {
        return SerializableUtils.restore(new File(getFilesDir(context, ""), "settings.dat"), Settings.class);
    }

    public Localization getLocalization() {
        return localization;
    }

    public void setLocalization(Localization localization) {
        this.localization = localization;
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(ArrayList<Language> languages) {
        this.languages = languages;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * The inner Utils.getLocalized call picks the string table for locale from localization, with
     * the first table in the map as the fallback argument; the outer call looks up key in that
     * table with "" as the fallback. Needs localization set and at least one table, because
     * iterator().next() throws on an empty map. The fallback is whichever table the HashMap
     * iterates first, not a fixed locale.
     */
    public String getString(String key) {
        return Utils.getLocalized(key, Utils.getLocalized(locale, localization.getStrings(), localization.getStrings().values().iterator().next()), "");
    }

    /**
     * Serializes the whole object, so transient session fields are not saved.
     */
    public void commit(Context context) {
        SerializableUtils.commit(new File(getFilesDir(context, ""), "settings.dat"), this);
    }

    public boolean isGoogleServicesChecked() {
        return googleServicesChecked;
    }

    public void setGoogleServicesChecked(boolean googleServicesChecked) {
        this.googleServicesChecked = googleServicesChecked;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public int getLastGuideId() {
        return lastGuideId;
    }

    public void setLastGuideId(int lastGuideId) {
        this.lastGuideId = lastGuideId;
    }

    public boolean isRateChecked() {
        return rateChecked;
    }

    public void setRateChecked(boolean rateChecked) {
        this.rateChecked = rateChecked;
    }

    public int getCurrentGuideId() {
        return currentGuideId;
    }

    public void setCurrentGuideId(int currentGuideId) {
        this.currentGuideId = currentGuideId;
    }

    public int getLaunch() {
        return launch;
    }

    /**
     * Persists right after counting, so each call writes settings.dat.
     */
    public void incLaunch(Context context) {
        launch++;
        commit(context);
    }

    public boolean isShowGuidesScreenTips() {
        return showGuidesScreenTips;
    }

    public void setShowGuidesScreenTips(boolean showGuidesScreenTips, Context context) {
        this.showGuidesScreenTips = showGuidesScreenTips;
        commit(context);
    }

    /**
     * Created lazily because the field is transient and is null after every restore.
     */
    public HashSet<Integer> getActiveFilters() {
        if (activeFilters == null) {
            activeFilters = new HashSet<>();
        }
        return activeFilters;
    }

    public void fillActiveFilters(GuideData data) {
        // The set is cleared first, then refilled with the id of each filter tag in data;
        // duplicate ids collapse to one entry.
        getActiveFilters().clear();
        for (Tag tag : data.getFilterTags()) {
            getActiveFilters().add(tag.getId());
        }
    }

    public boolean isMapTipShowed() {
        return mapTipShowed;
    }

    /**
     * The ...Showed setters change session state only and are never written to disk.
     */
    public void setMapTipShowed(boolean mapTipShowed) {
        this.mapTipShowed = mapTipShowed;
    }

    public boolean isObjectsTipShowed() {
        return objectsTipShowed;
    }

    public void setObjectsTipShowed(boolean objectsTipShowed) {
        this.objectsTipShowed = objectsTipShowed;
    }

    public boolean isCalendarTipShowed() {
        return calendarTipShowed;
    }

    public void setCalendarTipShowed(boolean calendarTipShowed) {
        this.calendarTipShowed = calendarTipShowed;
    }

    public boolean isRedactionChoiceTipShowed() {
        return redactionChoiceTipShowed;
    }

    public void setRedactionChoiceTipShowed(boolean redactionChoiceTipShowed) {
        this.redactionChoiceTipShowed = redactionChoiceTipShowed;
    }

    public boolean isWantVisitTipShowed() {
        return wantVisitTipShowed;
    }

    public void setWantVisitTipShowed(boolean wantVisitTipShowed) {
        this.wantVisitTipShowed = wantVisitTipShowed;
    }

    public boolean isMenuTipShowed() {
        return menuTipShowed;
    }

    public void setMenuTipShowed(boolean menuTipShowed) {
        this.menuTipShowed = menuTipShowed;
    }

    public boolean isMapTipShow() {
        return mapTipShow;
    }

    /**
     * Like the other ...TipShow setters, this does not commit; the change is lost unless commit is
     * called later.
     */
    public void setMapTipShow(boolean mapTipShow) {
        this.mapTipShow = mapTipShow;
    }

    public boolean isObjectsTipShow() {
        return objectsTipShow;
    }

    public void setObjectsTipShow(boolean objectsTipShow) {
        this.objectsTipShow = objectsTipShow;
    }

    public boolean isCalendarTipShow() {
        return calendarTipShow;
    }

    public void setCalendarTipShow(boolean calendarTipShow) {
        this.calendarTipShow = calendarTipShow;
    }

    public boolean isRedactionChoiceTipShow() {
        return redactionChoiceTipShow;
    }

    public void setRedactionChoiceTipShow(boolean redactionChoiceTipShow) {
        this.redactionChoiceTipShow = redactionChoiceTipShow;
    }

    public boolean isWantVisitTipShow() {
        return wantVisitTipShow;
    }

    public void setWantVisitTipShow(boolean wantVisitTipShow) {
        this.wantVisitTipShow = wantVisitTipShow;
    }

    public boolean isMenuTipShow() {
        return menuTipShow;
    }

    public void setMenuTipShow(boolean menuTipShow) {
        this.menuTipShow = menuTipShow;
    }

    public boolean isRatedShow() {
        return ratedShow;
    }

    public void setRatedShow(boolean ratedShow) {
        this.ratedShow = ratedShow;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * Does not commit on its own.
     */
    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public UserData getUserData() {
        return userData;
    }

    /**
     * Persists immediately, together with every other pending change in this object.
     */
    public void setUserData(UserData userData, Context context) {
        this.userData = userData;
        commit(context);
    }
}
