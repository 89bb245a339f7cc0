/*
 * Downloads or updates one guide's data through Api on a background scheduler, parses the JSON
 * into a GuideData, and saves the guide and its data to the Database. download puts the guide in
 * downloadList, then schedules an Action that moves it to currentDownloading, fetches initial or
 * dynamic data, and fills the GuideData section by section. When isFullDownloading is set, the
 * Action also caches banner, icon and object images, and it reports progress through
 * OnProgressUpdateListener. Between steps, validate aborts the work once abortDownloading has
 * cleared currentDownloading. The shared fields downloadList and currentDownloading are read and
 * written only inside synchronized methods.
 */
package ru.elraria.toptriptip.russia.utils;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.api.Api;
import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.Audio;
import ru.elraria.toptriptip.russia.data.gudedata.Banner;
import ru.elraria.toptriptip.russia.data.gudedata.ContentItem;
import ru.elraria.toptriptip.russia.data.gudedata.Deleted;
import ru.elraria.toptriptip.russia.data.gudedata.Event;
import ru.elraria.toptriptip.russia.data.gudedata.Frame;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Image;
import ru.elraria.toptriptip.russia.data.gudedata.MapRegions;
import ru.elraria.toptriptip.russia.data.gudedata.Route;
import ru.elraria.toptriptip.russia.data.gudedata.Scheme;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;
import ru.elraria.toptriptip.russia.data.gudedata.TagType;
import ru.elraria.toptriptip.russia.database.DBGuides;
import ru.elraria.toptriptip.russia.database.DBGuidesData;
import ru.elraria.toptriptip.russia.database.Database;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;

public class GuideUDHelper {

    private static final String LOG_TAG = GuideUDHelper.class.getCanonicalName();

    /**
     * Guide whose Action is running. Null means either no download is active or the running one
     * was aborted, and validate cannot tell these apart: it treats any null as an abort request.
     */
    private Guide currentDownloading;
    /**
     * Guides that are waiting for their Action to start. setCurrentDownloading removes a guide
     * when it starts, so from then on its presence here no longer matters.
     */
    private HashSet<Guide> downloadList = new HashSet<>();

    /**
     * Moving a guide into the running slot also drops it from the waiting set, matched by
     * identifier. Passing null only empties the slot and leaves the set unchanged.
     */
    private synchronized void setCurrentDownloading(Guide g) {
        if (g != null) {
            removeFromDownloadList(g);
        }
        currentDownloading = g;
    }

    /**
     * Used by validate while a guide is running. Once setCurrentDownloading(guide) has run, a null
     * slot here can only come from abortDownloading or from finish.
     */
    private synchronized boolean isAborted() {
        return currentDownloading == null;
    }

    /**
     * Checked once, before any work. A guide removed from the waiting set while its Action sat in
     * the scheduler queue is seen as aborted and never fetches data.
     */
    private synchronized boolean isAborted(Guide g) {
        return !downloadList.contains(g);
    }

    /**
     * Returns at once; all work runs later on the guide scheduler, and the listener is called from
     * that work, not from the caller's thread. isFullDownloading decides two things: whether
     * images are cached and whether a newly fetched guide is marked downloaded.
     */
    public synchronized void download(final App app, final Database db, final Guide guide, final File downloadFolder, final boolean isFullDownloading, final OnProgressUpdateListener onProgressUpdateListener) {
        downloadList.add(guide);

        // The anonymous Action keeps its progress counters as fields, so the LazyImage callback
        // further down can change them and validate can read them.
        Completable.fromAction(new Action() {

            // progress is the image-caching share, from 0 to 100, and parseProgress is the parsing
            // share, from 0 to 90. validate blends the two into a single reported percentage.
            float progress =  0f;
            int parseProgress = 0;

            // Reports progress, or aborts when the running slot is empty. A full download blends
            // the shares 95/5: progress 20 with parseProgress 90 gives (int)(19 + 4.5) = 23. A
            // data-only download reports parseProgress as it is. On abort it stops LazyImage
            // caching, deletes downloadFolder and clears the slot, then throws AbortedException,
            // which run turns into a -2 report.
            private void validate() throws Exception {
                if (isAborted()) {
                    LazyImage.stopCachingImages();
                    Utils.remove(downloadFolder);
                    setCurrentDownloading(null);
                    throw new AbortedException();
                }
                onProgressUpdateListener.onProgressChanged(isFullDownloading ? (int) (0.95 * progress + 0.05 * parseProgress) : parseProgress, null);
            }

            // GuideData built by run. On an update it is replaced further down by the copy stored
            // in the database.
            GuideData gd;

            @Override
            public void run() throws Exception {
                // Reset at the start of each run, so stale values from an earlier state of this
                // Action never leak into a report.
                progress = 0;
                parseProgress = 0;

                // Read once at the start. It selects the API call and decides whether the stored
                // GuideData is reloaded before saving.
                boolean isGuideDownloaded = guide.isDownloaded();

                try{
                    JSONObject data = null;

                    // A guide aborted while it was still queued ends here. A plain Exception goes
                    // to the generic catch, so the listener receives -1, not -2.
                    if (isAborted(guide)) {
                        throw new Exception();
                    }

                    // From this point isAborted() watches this guide, and abortDownloading acts by
                    // clearing the slot.
                    setCurrentDownloading(guide);

                    // An update asks only for data newer than the stored dataVersion; a first
                    // download fetches the full initial data.
                    if (isGuideDownloaded) {
                        //update
                        data = Api.getDynamicGuideData(guide.getId(), guide.getDataVersion());
                    } else {
                        //download
                        data = Api.getInitialGuideData(guide.getId());
                    }

                    // A null response is reported as failure (-1) through the generic catch.
                    if (data == null) {
                        throw new Exception("No data");
                    }

                    // Each validate call between sections reports the stage reached and gives
                    // abortDownloading a chance to stop the work.
                    parseProgress = 5;
                    validate();

                    //new GuideData
                    gd = new GuideData();

                    gd.setId(guide.getId());
                    gd.setDatabase(db);
                    // optString and optLong fall back to defaults when a key is missing.
                    // getJSONArray and getJSONObject throw JSONException instead, which ends the
                    // run with -1.
                    gd.setPathToResources(data.optString("pathToResources"));
                    gd.setVersionSavedAt(data.optLong("versionSavedAt"));
                    gd.setTagTypes(parseTagTypes(data.getJSONArray("tag_types")));
                    gd.setMapRegions(parseMapRegions(data.getJSONObject("mapRegions")));

                    parseProgress = 5;
                    validate();
                    Log.i(LOG_TAG, "Parse tags");
                    // A section may arrive as a keyed object or as an empty array.
                    // validateJSONObject turns an empty array into an empty object. Any other type
                    // becomes null, and iter then fails on it, which is reported as -1.
                    gd.setTags(parseTags(validateJSONObject(data.get("tags"))));

                    parseProgress = 10;
                    validate();
                    Log.i(LOG_TAG, "Parse objects");
                    gd.setObjects(parseObjects(validateJSONObject(data.get("objects"))));

                    parseProgress = 20;
                    validate();
                    Log.i(LOG_TAG, "Parse routes");
                    gd.setRoutes(parseRoutes(validateJSONObject(data.get("routes"))));

                    parseProgress = 30;
                    validate();
                    Log.i(LOG_TAG, "Parse events");
                    gd.setEvents(parseEvents(validateJSONObject(data.get("events"))));

                    parseProgress = 40;
                    validate();
                    Log.i(LOG_TAG, "Parse images");
                    gd.setImages(parseImages(validateJSONObject(data.get("images"))));

                    parseProgress = 50;
                    validate();
                    Log.i(LOG_TAG, "Parse likes");
                    // Likes come from a separate API call, not from the fetched data.
                    gd.setLikes(Api.getLikes(guide.getId()));

                    parseProgress = 60;
                    validate();
                    Log.i(LOG_TAG, "Parse elements");
                    gd.setLocalization(parseElements(data.getJSONObject("elements")));

                    parseProgress = 70;
                    validate();
                    Log.i(LOG_TAG, "Parse schemes");
                    // dynamicViews is read with getJSONObject, so it must be an object;
                    // validateJSONObject passes it through unchanged.
                    gd.setSchemes(parseSchemes(validateJSONObject(data.getJSONObject("dynamicViews"))));

                    parseProgress = 80;
                    validate();
                    Log.i(LOG_TAG, "Parse frames");
                    // frameTypes is passed along so that each frame can be given an aspect from
                    // its thumb type.
                    gd.setFrames(parseFrames(data.getJSONArray("frames"), data.getJSONArray("frameTypes")));

                    parseProgress = 90;
                    // The image share of progress is split as follows: banners 0 to 10, tag icons
                    // 10 to 20, object images 20 to 98, then a jump to 99 before saving.
                    if (isFullDownloading) {
                        //save banners
                        float progressOnPart = 10f / gd.getBanners().size();

                        validate();

                        for (Banner b : gd.getBanners()) {
                            LazyImage.Options options = LazyImage.Options.create(
                                    gd.getPathToResources() + b.getFilePath()
                            )
                                    .setCacheDir(
                                            Settings.getGuideBannersDir(app, guide)
                                    );

                            // Each banner is cached under the guide's banners folder, at
                            // pathToResources followed by the banner's filePath.
                            LazyImage.cacheImage(
                                    app,
                                    options);

                            progress += progressOnPart;
                            validate();
                        }

                        // Set to exactly 10, whatever the float sum of the banner slices came to.
                        progress = 10;

                        // Each tag gets an equal slice of 10, so 5 tags add 2 each. All icons of
                        // one tag count as a single step.
                        progressOnPart = 10f / gd.getTags().size();

                        validate();
                        for (Tag t : gd.getTags()) {
                            //save icons
                            for (Tag.Icon i : t.getIcons()) {
                                LazyImage.Options options = LazyImage.Options.create(
                                        i.getPathToIcon()
                                )
                                        .setCacheDir(
                                                Settings.getGuidePinsDir(app, guide)
                                        );

                                LazyImage.cacheImage(
                                        app,
                                        options);
                            }

                            progress += progressOnPart;
                            validate();
                        }

                        // Set to exactly 20 before the object images begin.
                        progress = 20;

                        //save images of objects, events and routes
                        ArrayList<GuideObject> objectsAndEvents = new ArrayList<>();
                        // Objects, events and routes share GuideObject as a type, so a single loop
                        // collects images for all three.
                        objectsAndEvents.addAll(gd.getObjects());
                        objectsAndEvents.addAll(gd.getEvents());
                        objectsAndEvents.addAll(gd.getRoutes());

                        validate();

                        ArrayList<LazyImage.Options> optionsList = new ArrayList<>();
                        ArrayList<Image> objectImages = new ArrayList<>();
                        for (GuideObject o : objectsAndEvents) {
                            // The same list is reused for every object, so it is cleared first;
                            // otherwise images from earlier objects would be added again.
                            objectImages.clear();

                            // Image ids are looked up in gd. Ids without a parsed Image are
                            // skipped.
                            for (int i : o.getImages()) {
                                Image im = gd.getImage(i);
                                if (im != null) {
                                    objectImages.add(im);
                                }
                            }

                            // Each object's files go into that object's own folder.
                            File objFolder = Settings.getObjFilesDir(app, guide, o);

                            // Each image gives three requests: the variant file, the w-aspect
                            // frame and the h-aspect frame. For 10 images that makes 30 requests,
                            // so progressPerImage is 78 / 30 = 2.6.
                            for (Image i : objectImages) {
                                optionsList.add(LazyImage.Options.create(
                                        gd.getPathToResources() + i.getVariantPath()
                                )
                                        .setCacheDir(objFolder));
                                optionsList.add(LazyImage.Options.create(
                                        Utils.getImagePath(gd, gd.getFrame(i.getId(), Frame.Aspect.w))
                                ).setCacheDir(objFolder));
                                optionsList.add(LazyImage.Options.create(
                                        Utils.getImagePath(gd, gd.getFrame(i.getId(), Frame.Aspect.h))
                                ).setCacheDir(objFolder));
                            }
                        }

                        final float progressPerImage = 78f / optionsList.size();

                        // Every finished load adds one share and calls validate. An exception
                        // thrown from validate inside this callback, AbortedException included, is
                        // only printed and does not reach run's catch blocks.
                        LazyImage.cacheImages(app, optionsList, new LazyImage.OnImageLoadListener(){
                            @Override
                            public void onLoadingStart(LazyImage i, String uri) {

                            }

                            @Override
                            public void onLoadingComplete(LazyImage i, String uri, Bitmap b) {
                                progress += progressPerImage;
                                try {
                                    validate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    // Forced to 99 before saving, whatever the image loads added up to.
                    progress = 99;
                    validate();

                    // On an update, gd from here on is the copy read from DBGuidesData. If no copy
                    // is stored, the run ends with "data corrupted" and -1.
                    if (isGuideDownloaded) {
                        GuideData temp = DBGuidesData.getGuideData(db, guide.getId());

                        if (temp == null) {
                            throw new Exception("data corrupted");
                        }

                        gd = temp;
                    }

                    // A guide that was already downloaded only has its pending update size reset
                    // to 0. Otherwise it is marked downloaded only for a full download and
                    // registered through gcmSet.
                    if (guide.isDownloaded()) {
                        guide.setUpdateSize(0);
                    } else {
                        guide.setIsDownloaded(isFullDownloading);

                        ArrayList<Integer> ids = new ArrayList<>();
                        // Collects the ids of the other downloaded guides to send with this
                        // guide's id; the guide being downloaded is left out.
                        for (Guide g : DBGuides.getGuides(db)) {
                            if (g.isDownloaded() && g.getId() != guide.getId()) {
                                ids.add(g.getId());
                            }
                        }

                        Api.gcmSet(app, "" + guide.getId(), ids);

                        if (isFullDownloading) {

                            // The notification title has "%@" replaced with the guide name
                            // localized for the current locale.
                            Utils.createNotification(
                                    app,
                                    app.getSettings().getString("notification_message_push_action"),
                                    app.getSettings().getString("notification_message_push_title")
                                            .replace("%@", Utils.getLocalized(app.getSettings().getLocale(), guide.getNames(), guide.getDefaultName()))
                            );
                        }
                    }
                    // The stored data version moves up to the guide's version, so the next update
                    // asks for changes from this point.
                    guide.setDataVersion(guide.getVersion());

                    // The guide row is written before its data.
                    DBGuides.update(db, guide);
                    DBGuidesData.update(db, gd);

                    progress = 100;
                    // Only this success path passes a non-null GuideData to the listener.
                    onProgressUpdateListener.onProgressChanged(100, gd);

                    // finish runs on every path, including both catch blocks, so the slot and the
                    // waiting set are always left free for other guides.
                    finish(guide);

                } catch (AbortedException e) {
                    // Abort requested through abortDownloading, reported as -2.
                    onProgressUpdateListener.onProgressChanged(-2, null);
                    finish(guide);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure, such as a missing JSON key, no data or a failed API call,
                    // is reported as -1.
                    onProgressUpdateListener.onProgressChanged(-1, null);
                    finish(guide);
                }

            }
        }).subscribeOn(AppSchedulers.INSTANCE.guide())
                .subscribe(new CompletableObserver() {
                    // The observer only prints errors that escape run. Results reach callers
                    // through the listener alone.
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }


    /**
     * Thrown only by validate. It lets run tell an abort (-2) apart from other failures (-1).
     */
    private class AbortedException extends Exception {

    }

    /**
     * Normalizes a section value: a JSONObject is returned as is, [] becomes a new empty
     * JSONObject, and anything else, such as [1] or a string, gives null.
     */
    private JSONObject validateJSONObject(Object o) {
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        if (o instanceof JSONArray && ((JSONArray) o).length() == 0)
            return new JSONObject();
        else return null;
    }

    /**
     * Clears the running slot and then removes any queued entry with the same identifier.
     */
    private void finish(Guide guide) {
        setCurrentDownloading(null);

        removeFromDownloadList(guide);
    }

    /**
     * progress is a percentage from 0 to 100, or -1 on failure and -2 on abort. gd is non-null
     * only with 100.
     */
    public interface OnProgressUpdateListener {
        void onProgressChanged(int progress, GuideData gd);
    }

    /**
     * Turns one JSONObject element into a model; used by both iter overloads.
     */
    private interface JParser<T>{
        T parse(JSONObject el) throws JSONException;
    }

    /**
     * Turns one JSONArray value into a model; used by iterMap.
     */
    private interface JAParser<T>{
        T parse(JSONArray el) throws JSONException;
    }

    /**
     * Each array element needs id, name and descr, or JSONException is thrown.
     */
    private ArrayList<TagType> parseTagTypes(JSONArray arr) throws JSONException {
        return iter(arr, new JParser<TagType>() {
            @Override
            public TagType parse(JSONObject el) throws JSONException {
                return new TagType(el.getInt("id"), el.getString("name"), el.getString("descr"));
            }
        });
    }

    /**
     * The keys of the tags object are ignored; only their values are parsed. A missing parent_id
     * becomes -1, while every other field is required.
     */
    private ArrayList<Tag> parseTags(JSONObject o) throws JSONException {
        return iter(
                o,
                new JParser<Tag>() {
                    @Override
                    public Tag parse(JSONObject el) throws JSONException {
                        // A tag's types pair a type id with the tag's order within that type.
                        ArrayList<Tag.Type> types = iter(
                                el.getJSONArray("types"),
                                new JParser<Tag.Type>() {
                                    @Override
                                    public Tag.Type parse(JSONObject el) throws JSONException {
                                        return new Tag.Type(el.getInt("type_id"), el.getInt("in_type_order"));
                                    }
                                }
                        );

                        ArrayList<Tag.Icon> icons = iter(
                                el.getJSONArray("icons"),
                                new JParser<Tag.Icon>() {
                                    @Override
                                    public Tag.Icon parse(JSONObject el) throws JSONException {
                                        return new Tag.Icon(el.getLong("icon_type_id"), el.getLong("icon_id"), el.getString("pathToIcon"));
                                    }
                                }
                        );

                        // Every localization value is read as a string, keyed by its original key.
                        HashMap<String, String> localization = iterMapString(el.getJSONObject("localizations"));

                        return new Tag(el.getInt("id"), el.optInt("parent_id", -1), el.getString("name"), el.getLong("modified"), el.getLong("adv"), el.getInt("in_parent_order"), types, icons, localization);
                    }
                }
        );
    }

    /**
     * Any exception, including a missing required field, is printed and null is returned. A broken
     * entry therefore becomes a null in the list, or an Event or Route wrapping null, instead of
     * failing the whole download.
     */
    private GuideObject parseObject(JSONObject el) throws JSONException {
        try {
            // content maps each key to a list of ContentItem built from term_name and term_value.
            HashMap<String, ArrayList<ContentItem>> content = iterMap(
                    el.getJSONObject("content"),
                    new JAParser<ArrayList<ContentItem>>() {
                        @Override
                        public ArrayList<ContentItem> parse(JSONArray el) throws JSONException {
                            return iter(
                                    el,
                                    new JParser<ContentItem>() {
                                        @Override
                                        public ContentItem parse(JSONObject el) throws JSONException {
                                            String term_name = el.getString("term_name");
                                            String value = el.getString("term_value");

                                            // When banner's string form is anything but "null",
                                            // the item's value becomes the banner object
                                            // serialized as JSON text in place of term_value.
                                            if (!el.getString("banner").equals("null")) {
                                                value = el.getJSONObject("banner").toString();
                                            }

                                            // These items always get order 0, unlike image, banner
                                            // and audio content, which read term_order.
                                            return new ContentItem(term_name, value, 0L);
                                        }
                                    }
                            );
                        }
                    }
            );

            ArrayList<Integer> associated_objects;
            // The three associated_* arrays are optional; a missing one becomes an empty list,
            // while tags, points, images, commonImages and audio are required.
            if (el.has("associated_objects")) {
                associated_objects = iterInteger(el.getJSONArray("associated_objects"));
            } else {
                associated_objects = new ArrayList<>();
            }

            ArrayList<Integer> associated_events;
            if (el.has("associated_events")) {
                associated_events = iterInteger(el.getJSONArray("associated_events"));
            } else {
                associated_events = new ArrayList<>();
            }

            ArrayList<Integer> associated_routes;
            if (el.has("associated_routes")) {
                associated_routes = iterInteger(el.getJSONArray("associated_routes"));
            } else {
                associated_routes = new ArrayList<>();
            }

            ArrayList<GuideObject.Tag> tags = iter(
                    el.getJSONArray("tags"),
                    new JParser<GuideObject.Tag>() {
                        @Override
                        public GuideObject.Tag parse(JSONObject el) throws JSONException {
                            return new GuideObject.Tag(el.getInt("tag_id"), el.getInt("obj_order"));
                        }
                    }
            );

            ArrayList<GuideObject.Point> points = iter(
                    el.getJSONArray("points"),
                    new JParser<GuideObject.Point>() {
                        @Override
                        public GuideObject.Point parse(JSONObject el) throws JSONException {
                            return new GuideObject.Point(el.getDouble("lat"), el.getDouble("lng"), el.getLong("id"), el.getLong("order"));
                        }
                    }
            );

            ArrayList<Integer> images = iterInteger(el.getJSONArray("images"));
            ArrayList<Integer> common_images = iterInteger(el.getJSONArray("commonImages"));
            // contents is always passed as an empty list here.
            ArrayList<Integer> contents = new ArrayList<>();
            ArrayList<Integer> audios = iterInteger(el.getJSONArray("audio"));

            // The four optional parent fields default to -1, and the last three constructor
            // arguments are always 0.
            return new GuideObject(
                    el.getInt("id"),
                    el.getString("default_name"),
                    el.optInt("parent", -1),
                    el.optInt("parent_object", -1),
                    el.optInt("parent_event", -1),
                    el.optInt("parent_route" ,-1),
                    el.getLong("adv"),
                    el.getLong("modified"),
                    el.getInt("enabled"),
                    tags,
                    associated_objects,
                    associated_events,
                    associated_routes,
                    points,
                    images,
                    common_images,
                    contents,
                    audios,
                    content,
                    0,
                    0,
                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each value of the objects map becomes a GuideObject, or null when parseObject fails.
     */
    private ArrayList<GuideObject> parseObjects(JSONObject o) throws JSONException {
        return iter(
                o,
                new JParser<GuideObject>() {
                    @Override
                    public GuideObject parse(JSONObject el) throws JSONException {
                        return parseObject(el);
                    }
                }
        );
    }

    /**
     * Start and stop timestamps are multiplied by 1000, so a value of 1000 becomes 1000000,
     * seconds to milliseconds.
     */
    private ArrayList<Event> parseEvents(JSONObject o) throws JSONException {
        return iter(
                o,
                new JParser<Event>() {
                    @Override
                    public Event parse(JSONObject el) throws JSONException {
                        return new Event(
                                parseObject(el),
                                el.getLong("start_timestamp") * 1000,
                                el.getLong("stop_timestamp") * 1000
                        );
                    }
                }
        );
    }

    /**
     * A route without length gets length 0.
     */
    private ArrayList<Route> parseRoutes(JSONObject o) throws JSONException {
        return iter(
                o,
                new JParser<Route>() {
                    @Override
                    public Route parse(JSONObject el) throws JSONException {
                        return new Route(
                                parseObject(el),
                                el.optLong("length", 0)
                        );
                    }
                }
        );
    }

    /**
     * An image's content that is an array of any size is treated as empty; only an object is
     * parsed into content groups.
     */
    private ArrayList<Image> parseImages(JSONObject o) throws JSONException {
        return iter(
                o,
                new JParser<Image>() {
                    @Override
                    public Image parse(JSONObject el) throws JSONException {
                        HashMap<String, ArrayList<ContentItem>> content = new HashMap<>();

                        if (!(el.get("content") instanceof JSONArray)) {
                            content = iterMap(
                                    el.getJSONObject("content"),
                                    new JAParser<ArrayList<ContentItem>>() {
                                        @Override
                                        public ArrayList<ContentItem> parse(JSONArray el) throws JSONException {
                                            return iter(
                                                    el,
                                                    new JParser<ContentItem>() {
                                                        @Override
                                                        public ContentItem parse(JSONObject el) throws JSONException {
                                                            // term_order is removed so that the first remaining
                                                            // key is the term itself. For
                                                            // {"term_order":3,"title":"X"} this gives
                                                            // ContentItem("title", "X", 3). The element JSON is
                                                            // changed in place.
                                                            long order = el.getLong("term_order");

                                                            el.remove("term_order");

                                                            String key = el.keys().next();

                                                            return new ContentItem(key, el.getString(key), order);
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                        }

                        String variant_path = el.optString("variant_path");

                        // A variant_path containing "null" is replaced by filePath. A missing
                        // variant_path gives "", which is kept as is.
                        if (variant_path.contains("null")) {
                            variant_path = el.getString("filePath");
                        }

                        return new Image(
                                el.getInt("id"),
                                el.getString("filename"),
                                el.optLong("owner_id", -1),
                                el.optLong("entity_type", -1),
                                el.getInt("w"),
                                el.getInt("h"),
                                el.getLong("size"),
                                el.getLong("modified"),
                                el.getLong("in_owner_order"),
                                el.getString("owner"),
                                el.optInt("variant_width"),
                                el.optInt("variant_height"),
                                el.optLong("variant_size"),
                                variant_path,
                                el.getString("filePath"),
                                content
                        );
                    }
                }
        );
    }

    /**
     * Builds a map of maps: each section key maps element names to their states.normal.title.
     * Elements missing any part of that path come back as null and are skipped; for duplicate
     * names the later title wins.
     */
    private HashMap<String, HashMap<String, String>> parseElements(JSONObject o) throws JSONException {
        return iterMap(
                o,
                new JAParser<HashMap<String, String>>() {
                    @Override
                    public HashMap<String, String> parse(JSONArray el) throws JSONException {
                        ArrayList<Pair<String, String>> temp = iter(el, new JParser<Pair<String, String>>() {
                            @Override
                            public Pair<String, String> parse(JSONObject el) throws JSONException {
                                try {
                                    return new Pair<String, String>(el.getString("name"), el.getJSONObject("states").getJSONObject("normal").getString("title"));
                                } catch (JSONException e) {
                                    return null;
                                }
                            }
                        });

                        HashMap<String, String> map = new HashMap<>();

                        for (Pair<String, String> p : temp) {
                            if (p != null) {
                                map.put(p.first, p.second);
                            }
                        }

                        return map;
                    }
                }
        );
    }

    /**
     * Every element needs id, modified and entity.
     */
    private ArrayList<Deleted> parseDeleted(JSONArray arr) throws JSONException {
        return iter(
                arr,
                new JParser<Deleted>() {
                    @Override
                    public Deleted parse(JSONObject el) throws JSONException {
                        return new Deleted(el.getInt("id"), el.getLong("modified"), el.getString("entity"));
                    }
                }
        );
    }

    /**
     * Banner content items take their term and order the same way as image content; every banner
     * field is required.
     */
    private ArrayList<Banner> parseBanners(JSONObject o) throws JSONException {
        return iter(
                o,
                new JParser<Banner>() {
                    @Override
                    public Banner parse(JSONObject el) throws JSONException {
                        HashMap<String, ArrayList<ContentItem>> content = iterMap(
                                el.getJSONObject("content"),
                                new JAParser<ArrayList<ContentItem>>() {
                                    @Override
                                    public ArrayList<ContentItem> parse(JSONArray el) throws JSONException {
                                        return iter(
                                                el,
                                                new JParser<ContentItem>() {
                                                    @Override
                                                    public ContentItem parse(JSONObject el) throws JSONException {
                                                        long order = el.getLong("term_order");

                                                        el.remove("term_order");

                                                        String key = el.keys().next();

                                                        return new ContentItem(key, el.getString(key), order);
                                                    }
                                                }
                                        );
                                    }
                                }
                        );

                        return new Banner(
                                el.getInt("id"),
                                el.getString("default_name"),
                                el.getString("locale"),
                                el.getLong("size"),
                                el.getString("inter_app_url"),
                                el.getInt("w"),
                                el.getInt("h"),
                                el.getString("filePath"),
                                el.getLong("modified"),
                                content
                        );
                    }
                }
        );
    }

    /**
     * Always returns exactly three schemes, in the order route "r", object "o", event "e", each
     * taken from schemes.entity.card. A missing array throws JSONException.
     */
    private ArrayList<Scheme> parseSchemes(final JSONObject el) throws JSONException {
        ArrayList<Scheme> schemes = new ArrayList<>();

        Scheme scheme = new Scheme();
        scheme.data = el.getJSONObject("schemes").getJSONObject("entity.card").getJSONArray("Route");
        scheme.type = "r";

        schemes.add(scheme);

        scheme = new Scheme();
        scheme.data = el.getJSONObject("schemes").getJSONObject("entity.card").getJSONArray("Object");
        scheme.type = "o";

        schemes.add(scheme);

        scheme = new Scheme();
        scheme.data = el.getJSONObject("schemes").getJSONObject("entity.card").getJSONArray("Event");
        scheme.type = "e";

        schemes.add(scheme);

        return schemes;
    }

    /**
     * First builds a map from thumb id to aspect: a ratio below 1 gives h and any other ratio
     * gives w, so 0.75 gives h and 1.0 gives w. A frame whose thumb_id is not in the map gets a
     * null aspect.
     */
    private ArrayList<Frame> parseFrames(JSONArray frames, JSONArray thumbs) throws JSONException {
        final HashMap<Integer, Frame.Aspect> idTypeMap = new HashMap<>();

        // This pass is used only to fill idTypeMap; its returned list of nulls is discarded.
        iter(
                thumbs,
                new JParser<Object>() {
                    @Override
                    public Object parse(JSONObject el) throws JSONException {
                        idTypeMap.put(el.getInt("id"), el.getDouble("ratio") < 1 ? Frame.Aspect.h : Frame.Aspect.w);
                        return null;
                    }
                }
        );

        return iter(
                frames,
                new JParser<Frame>() {
                    @Override
                    public Frame parse(JSONObject el) throws JSONException {
                        return new Frame(
                                el.getInt("image_id"),
                                el.getString("clipPath"),
                                el.getString("defaultClipPath"),
                                idTypeMap.get(el.getInt("thumb_id"))
                        );
                    }
                }
        );
    }

    /**
     * Content goes through validateJSONObject, so an empty array becomes an empty map before term
     * parsing.
     */
    private ArrayList<Audio> parseAudios(JSONObject o) throws JSONException {
        return iter(
                o,
                new JParser<Audio>() {
                    @Override
                    public Audio parse(JSONObject el) throws JSONException {
                        HashMap<String, ArrayList<ContentItem>> content = iterMap(
                                validateJSONObject(el.get("content")),
                                new JAParser<ArrayList<ContentItem>>() {
                                    @Override
                                    public ArrayList<ContentItem> parse(JSONArray el) throws JSONException {
                                        return iter(
                                                el,
                                                new JParser<ContentItem>() {
                                                    @Override
                                                    public ContentItem parse(JSONObject el) throws JSONException {
                                                        long order = el.getLong("term_order");

                                                        el.remove("term_order");

                                                        String key = el.keys().next();

                                                        return new ContentItem(key, el.getString(key), order);
                                                    }
                                                }
                                        );
                                    }
                                }
                        );

                        return new Audio(
                                el.getInt("id"),
                                el.getString("filePath"),
                                el.getString("default_name"),
                                el.getLong("size"),
                                el.getLong("length"),
                                el.getLong("tier_id"),
                                el.getLong("lang_id"),
                                el.getString("locale"),
                                el.getLong("modified"),
                                content
                        );
                    }
                }
        );
    }

    /**
     * region and maps are required, and each map lists its tile URLs as strings.
     */
    private MapRegions parseMapRegions(JSONObject el) throws JSONException {
        JSONObject temp = el.getJSONObject("region");

        MapRegions.Region region = new MapRegions.Region(
                temp.getInt("minScale"),
                temp.getInt("maxScale"),
                temp.getInt("scale"),
                temp.getDouble("latitude"),
                temp.getDouble("longitude")
        );

        ArrayList<MapRegions.Map> maps = iter(
                el.getJSONArray("maps"),
                new JParser<MapRegions.Map>() {
                    @Override
                    public MapRegions.Map parse(JSONObject el) throws JSONException {
                        return new MapRegions.Map(
                                el.getString("code"),
                                el.getBoolean("custom"),
                                iterString(el.getJSONArray("URLs"))
                        );
                    }
                }
        );

        return new MapRegions(el.getString("productId"), region, maps);
    }

    /**
     * Identity is compared with getIdentifer. A guide that is not the running one is taken out of
     * the waiting set so it never starts; the running one has its slot cleared, and its next
     * validate call stops it.
     */
    public synchronized void abortDownloading(Guide guide) throws Exception {
        if (currentDownloading == null || !currentDownloading.getIdentifer().equals(guide.getIdentifer())) {
            removeFromDownloadList(guide);
        } else {
            currentDownloading = null;
        }
    }

    /**
     * Iterates over a copy so entries can be removed without a ConcurrentModificationException.
     * Every entry with an equal identifier is removed.
     */
    private synchronized void removeFromDownloadList(Guide guide) {
        for (Guide g : new ArrayList<>(downloadList)) {
            if (g.getIdentifer().equals(guide.getIdentifer())) {
                downloadList.remove(g);
            }
        }
    }

    /**
     * Walks the object's keys and parses each value, which must be a JSONObject; the keys
     * themselves are dropped. Result order follows the JSONObject's key iteration.
     */
    private static <T> ArrayList<T> iter(JSONObject o, JParser<T> parser) throws JSONException {
        ArrayList<T> res = new ArrayList<>();

        Iterator<String> iter = o.keys();

        while (iter.hasNext()) {
            JSONObject el = o.getJSONObject(iter.next());
            res.add(parser.parse(el));
        }

        return res;
    }

    /**
     * Parses elements in index order; each element must be a JSONObject or JSONException is
     * thrown.
     */
    private static <T> ArrayList<T> iter(JSONArray o, JParser<T> parser) throws JSONException {
        ArrayList<T> res = new ArrayList<>();

        for (int i = 0; i < o.length(); i++) {
            JSONObject el = o.getJSONObject(i);
            res.add(parser.parse(el));
        }

        return res;
    }

    /**
     * Converts each element with getLong, in index order.
     */
    private static ArrayList<Long> iterLong(JSONArray arr) throws JSONException {
        ArrayList<Long> res = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            res.add(arr.getLong(i));
        }

        return res;
    }

    /**
     * getInt throws JSONException on values that cannot be read as numbers.
     */
    private static ArrayList<Integer> iterInteger(JSONArray arr) throws JSONException {
        ArrayList<Integer> res = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            res.add(arr.getInt(i));
        }

        return res;
    }

    /**
     * Converts each element with getString, in index order.
     */
    private static ArrayList<String> iterString(JSONArray arr) throws JSONException {
        ArrayList<String> res = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            res.add(arr.getString(i));
        }

        return res;
    }

    /**
     * Each value must be a JSONArray. Because results are stored by key, the map keeps the JSON
     * keys, unlike iter.
     */
    private static <T> HashMap<String, T> iterMap(JSONObject o, JAParser<T> parser) throws JSONException {
        HashMap<String, T> res = new HashMap<>();

        Iterator<String> iter = o.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            JSONArray el = o.getJSONArray(key);
            res.put(key, parser.parse(el));
        }

        return res;
    }

    /**
     * Copies every value as a string, keyed by its JSON key.
     */
    private static HashMap<String, String> iterMapString(JSONObject o) throws JSONException {
        HashMap<String, String> res = new HashMap<>();

        Iterator<String> iter = o.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            res.put(key, o.getString(key));
        }

        return res;
    }

}
