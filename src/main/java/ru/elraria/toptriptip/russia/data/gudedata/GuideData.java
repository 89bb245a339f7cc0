/*
 * Acts as a per-guide front for the local database. It keeps the guide id, a few parcelable
 * settings and a Database handle, and most queries and writes hand that handle and id to the DB*
 * helper classes or run raw SQL filtered by guideId. The set* methods stamp this guide's id onto
 * incoming items before writing them, and the get* methods read rows back scoped to the same id.
 * setDatabase must be called before any database-backed method, because no constructor and no
 * parcel read supplies the handle.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import ru.elraria.toptriptip.russia.database.DBAudios;
import ru.elraria.toptriptip.russia.database.DBBanners;
import ru.elraria.toptriptip.russia.database.DBEntities;
import ru.elraria.toptriptip.russia.database.DBFrames;
import ru.elraria.toptriptip.russia.database.DBGuideLocalization;
import ru.elraria.toptriptip.russia.database.DBImages;
import ru.elraria.toptriptip.russia.database.DBPlanes;
import ru.elraria.toptriptip.russia.database.DBSchemes;
import ru.elraria.toptriptip.russia.database.DBTagTypes;
import ru.elraria.toptriptip.russia.database.DBTags;
import ru.elraria.toptriptip.russia.database.Database;

public class GuideData implements Parcelable {
    private int id;
    private long versionSavedAt;
    private String pathToResources;
    private ArrayList<Long> weatherLocations;
    private MapRegions mapRegions;

    /**
     * Transient fields are skipped by writeToParcel, so a copy rebuilt from a Parcel starts
     * unsynced, with weatherDataTakenTime 0 and no database.
     */
    private transient boolean isSynced = false;
    private transient long weatherDataTakenTime;
    private transient Database database;

    public GuideData() {
    }

    public GuideData(int id) {
        this.id = id;
    }

    public GuideData(int id, long versionSavedAt, String pathToResources,
                     ArrayList<Long> weatherLocations, MapRegions mapRegions) {
        this.id = id;
        this.versionSavedAt = versionSavedAt;
        this.pathToResources = pathToResources;
        this.weatherLocations = weatherLocations;
        this.mapRegions = mapRegions;
        // Only this constructor sets -1 here; the other constructors leave the default 0.
        this.weatherDataTakenTime = -1;
        this.database = null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getVersionSavedAt() {
        return versionSavedAt;
    }

    public void setVersionSavedAt(long versionSavedAt) {
        this.versionSavedAt = versionSavedAt;
    }

    public String getPathToResources() {
        return pathToResources;
    }

    public void setPathToResources(String pathToResources) {
        this.pathToResources = pathToResources;
    }

    public ArrayList<Long> getWeatherLocations() {
        return weatherLocations;
    }

    /**
     * Writes one row per locale and key pair. For example, {ru: {title: A, about: B}, en: {title:
     * C}} gives three DBGuideLocalization.update calls, all under this guide's id.
     */
    public void setLocalization(HashMap<String, HashMap<String, String>> localization) {
        for (String locale : localization.keySet())
            for (Map.Entry<String, String> entry : localization.get(locale).entrySet())
                DBGuideLocalization.update(database, id, locale, entry.getKey(), entry.getValue());
    }

    public MapRegions getMapRegions() {
        return mapRegions;
    }

    public void setMapRegions(MapRegions mapRegions) {
        this.mapRegions = mapRegions;
    }

    /**
     * Stamps this guide's id onto each frame before storing it, so later getFrame lookups by guide
     * id can find it. The same stamp-then-update pattern repeats in the other collection setters.
     */
    public void setFrames(ArrayList<Frame> frames) {
        for (Frame frame : frames) {
            frame.setGuideId(id);
            DBFrames.update(database, frame);
        }
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    /**
     * Looks up a localized string by name for this guide; the placeholder is handed to
     * DBGuideLocalization.get unchanged.
     */
    public String getString(String name, String placeholder) {
        return DBGuideLocalization.get(database, id, name, placeholder);
    }

    public void setTagTypes(ArrayList<TagType> tagTypes) {
        for (TagType type : tagTypes) {
            type.setGuideId(id);
            DBTagTypes.update(database, type);
        }
    }

    public void setAudios(ArrayList<Audio> audios) {
        for (Audio audio : audios) {
            audio.setGuideId(id);
            DBAudios.update(database, audio);
        }
    }

    public void setImages(ArrayList<Image> images) {
        for (Image image : images) {
            image.setGuideId(id);
            DBImages.update(database, image);
        }
    }

    /**
     * Unlike the other setters, hands the whole list and the guide id to DBEntities in one call
     * instead of stamping each item.
     */
    public void setLikes(ArrayList<Like> likes) {
        DBEntities.updateLikes(database, likes, id);
    }

    /**
     * Section tags and filter tags differ only in the TagTypes.type string passed to
     * getTagsForType.
     */
    public ArrayList<Tag> getSectionTags() {
        return getTagsForType("Sections");
    }

    public ArrayList<Tag> getFilterTags() {
        return getTagsForType("Filters");
    }

    /**
     * Joins Tags through TagsInnerType to TagTypes and keeps this guide's tags whose type name
     * equals tagType. "group by Tags.id" returns each tag once even when it is linked to the type
     * several times, and rows come in inTypeOrder. tagType is pasted inside the quoted SQL
     * literal; its only callers pass the fixed names Sections and Filters.
     */
    private ArrayList<Tag> getTagsForType(String tagType) {
        Cursor c = database.getReadableDatabase().rawQuery("select Tags.* from Tags " +
                "left join TagsInnerType on Tags.id=TagsInnerType.tagId and Tags.guideId=TagsInnerType.guideId " +
                "left join TagTypes on TagsInnerType.typeId=TagTypes.id and TagsInnerType.guideId=TagTypes.guideId " +
                "where TagTypes.type='" + tagType + "' and Tags.guideId=" + id + " " +
                "group by Tags.id " +
                "order by TagsInnerType.inTypeOrder", null);
        ArrayList<Tag> tags = new ArrayList<>();
        while (c.moveToNext()) {
            // Each row becomes a Tag, with null in the two constructor slots this query does not
            // fill. The localizations column holds JSON that database.fromGson turns into a
            // string-to-string map.
            tags.add(new Tag(
                    c.getInt(c.getColumnIndex("id")),
                    c.getInt(c.getColumnIndex("parentId")),
                    c.getString(c.getColumnIndex("name")),
                    c.getLong(c.getColumnIndex("modified")),
                    c.getLong(c.getColumnIndex("avd")),
                    c.getInt(c.getColumnIndex("inParentOrder")),
                    null,
                    null,
                    database.fromGson(c.getString(c.getColumnIndex("localizations")),
                            (new TypeToken<HashMap<String, String>>(){}).getType())));
        }
        c.close();
        return tags;
    }

    /**
     * Uses the same join as getAllObjectsForTag but limits it to one row. It returns the first
     * enabled entity in inTypeOrder, or null when nothing matches.
     */
    public GuideObject getFirstObjectsForTag(Tag parent) {
        Cursor c = database.getReadableDatabase().rawQuery("select Entities.* from Entities " +
                "left join EntitiesInnerTag on Entities.id=EntitiesInnerTag.tagId and Entities.guideId=EntitiesInnerTag.guideId and Entities.type=EntitiesInnerTag.type " +
                "where EntitiesInnerTag.typeId=" + parent.getId() + " and Entities.enabled > 0 and Entities.guideId=" + id + " " +
                "order by inTypeOrder " +
                "limit 1", null);
        GuideObject obj = null;
        if (c.moveToFirst())
            obj = DBEntities.fromCursor(database, c);
        c.close();
        return obj;
    }

    /**
     * Returns this guide's enabled entities (enabled > 0) linked to the given tag id, ordered by
     * inTypeOrder. DBEntities.fromCursor builds each element from the current row, and the result
     * is an empty list when no row matches.
     */
    public ArrayList<GuideObject> getAllObjectsForTag(Tag parent) {
        Cursor c = database.getReadableDatabase().rawQuery("select Entities.* from Entities " +
                "left join EntitiesInnerTag on Entities.id=EntitiesInnerTag.tagId and Entities.guideId=EntitiesInnerTag.guideId and Entities.type=EntitiesInnerTag.type " +
                "where EntitiesInnerTag.typeId=" + parent.getId() + " and Entities.enabled > 0 and Entities.guideId=" + id + " " +
                "order by inTypeOrder", null);
        ArrayList<GuideObject> objs = new ArrayList<>();
        while (c.moveToNext())
            objs.add(DBEntities.fromCursor(database, c));
        c.close();
        return objs;
    }

    /**
     * The single-item getters below all pass the requested id together with this guide's id to
     * their DB* helper.
     */
    public Image getImage(int imageId) {
        return DBImages.getImage(database, imageId, id);
    }

    public Frame getFrame(int imageId, Frame.Aspect aspect) {
        return DBFrames.getFrame(database, imageId, id, aspect);
    }

    public Banner getBanner(int bannerId) {
        return DBBanners.getBanner(database, bannerId, id);
    }

    public Audio getAudio(int audioId) {
        return DBAudios.getAudio(database, audioId, id);
    }

    public Tag getTag(int tagId) {
        return DBTags.getTag(database, tagId, id);
    }

    public GuideObject getObject(int objectId) {
        return DBEntities.getObj(database, objectId, id);
    }

    public Route getRoute(int routeId) {
        return DBEntities.getRoute(database, routeId, id);
    }

    public Event getEvent(int eventId) {
        return DBEntities.getEvent(database, eventId, id);
    }

    /**
     * Looks ids up one at a time and drops any id for which getObject returns null, keeping input
     * order. For example, ids [3, 7, 9] with no object for 7 give objects 3 and 9. getRoutes and
     * getEvents follow the same pattern.
     */
    public ArrayList<GuideObject> getObjects(ArrayList<Integer> objectIds) {
        ArrayList<GuideObject> objects = new ArrayList<>();
        for (Integer objId : objectIds) {
            GuideObject obj = getObject(objId);
            if (obj != null)
                objects.add(obj);
        }
        return objects;
    }

    public ArrayList<Route> getRoutes(ArrayList<Integer> routeIds) {
        ArrayList<Route> routes = new ArrayList<>();
        for (Integer routeId : routeIds) {
            Route route = getRoute(routeId);
            if (route != null)
                routes.add(route);
        }
        return routes;
    }

    public ArrayList<Event> getEvents(ArrayList<Integer> eventIds) {
        ArrayList<Event> events = new ArrayList<>();
        for (Integer eventId : eventIds) {
            Event event = getEvent(eventId);
            if (event != null)
                events.add(event);
        }
        return events;
    }

    /**
     * getLikedEvents passes "e", the same code Event.getType returns; this method passes "o" and
     * getLikedRoutes passes "r".
     */
    public ArrayList<GuideObject> getLikedObjects() {
        return DBEntities.getLiked(database, "o", id);
    }

    public ArrayList<GuideObject> getLikedEvents() {
        return DBEntities.getLiked(database, "e", id);
    }

    public ArrayList<GuideObject> getLikedRoutes() {
        return DBEntities.getLiked(database, "r", id);
    }

    public void setLiked(GuideObject obj, boolean liked) {
        DBEntities.updateLikedState(database, id, obj, liked);
    }

    public boolean isInPlanes(GuideObject obj) {
        return DBPlanes.isInPlanes(database, id, obj);
    }

    public void removeFromAllPlanes(GuideObject obj) {
        DBPlanes.deleteFromAllPlanes(database, id, obj);
    }

    public void setVisited(GuideObject obj, boolean visited) {
        DBEntities.updateVisitedState(database, id, obj, visited);
    }

    public void addToPlanes(String listName, GuideObject obj) {
        DBPlanes.addToPlanes(database, id, listName, obj);
    }

    public List<String> getPlanesList() {
        return DBPlanes.getPlanesList(database, id);
    }

    public boolean isInPlanes(String listName, GuideObject obj) {
        return DBPlanes.isInPlanes(database, id, listName, obj);
    }

    /**
     * Runs one query for the list names and then one getPlanesObjects query per list, so n lists
     * cost n + 1 reads. Each pair keeps a list name with its objects, and pairs follow the order
     * getPlanesList returns.
     */
    public List<Pair<String, ArrayList<GuideObject>>> getPlanes() {
        ArrayList<Pair<String, ArrayList<GuideObject>>> planes = new ArrayList<>();
        for (String list : getPlanesList())
            planes.add(new Pair<>(list, getPlanesObjects(list)));
        return planes;
    }

    public void removeFromPlanes(String listName, GuideObject obj) {
        DBPlanes.removeFromPlanes(database, id, listName, obj);
    }

    /**
     * Joins Entities to Planes on id, guide and type, keeps this guide's rows from the named list
     * and sorts them by the ordering column. A list with no rows yields an empty result.
     */
    public ArrayList<GuideObject> getPlanesObjects(String listName) {
        // the list name is user-entered, so it is bound as an argument
        Cursor c = database.getReadableDatabase().rawQuery("select Entities.* from Entities " +
                "left join Planes on Entities.id=Planes.objectId and Entities.guideId=Planes.guideId and Entities.type=Planes.objectType " +
                "where Planes.list=? and Planes.guideId=" + id + " " +
                "order by ordering", new String[]{listName});
        ArrayList<GuideObject> objects = new ArrayList<>();
        while (c.moveToNext())
            objects.add(DBEntities.fromCursor(database, c));
        c.close();
        return objects;
    }

    /**
     * Writes the new order under the guideId argument, not this instance's id, so callers must
     * pass the matching guide; updateListOrder works the same way.
     */
    public void updatePlanes(String listName, ArrayList<GuideObject> objects, int guideId) {
        DBPlanes.updateOrderObjectsFromList(database, objects, listName, guideId);
    }

    public void deleteObjectPlanes(int objectId) {
        DBPlanes.delete(database, id, objectId);
    }

    public boolean hasPlanesList(String listName) {
        return DBPlanes.hasList(database, id, listName);
    }

    public void addPlanesList(String listName) {
        DBPlanes.addList(database, id, listName, 0);
    }

    public void updateListOrder(ArrayList<Pair<String, ArrayList<GuideObject>>> planes, int guideId) {
        DBPlanes.updateOrderList(database, planes, guideId);
    }

    /**
     * Reads the link rows themselves from EntitiesInnerTag for this object's id and type code,
     * ordered by inTypeOrder. The join to Tags adds no columns, because only EntitiesInnerTag.* is
     * selected.
     */
    public ArrayList<GuideObject.Tag> getObjTags(GuideObject obj) {
        Cursor c = database.getReadableDatabase().rawQuery("select EntitiesInnerTag.* from EntitiesInnerTag " +
                "left join Tags on EntitiesInnerTag.typeId=Tags.id and EntitiesInnerTag.guideId=Tags.guideId " +
                "where EntitiesInnerTag.guideId=" + id + " and EntitiesInnerTag.tagId=" + obj.getId() + " " +
                "and EntitiesInnerTag.type='" + obj.getType() + "' " +
                "order by EntitiesInnerTag.inTypeOrder", null);
        ArrayList<GuideObject.Tag> tags = new ArrayList<>();
        while (c.moveToNext())
            tags.add(DBEntities.DBTag.fromCursor(c));
        c.close();
        return tags;
    }

    public ArrayList<Tag> getTags() {
        return DBTags.getTags(database, id);
    }

    /**
     * Passes the guide id to DBTags.update as well as stamping it on each tag, unlike the other
     * collection setters.
     */
    public void setTags(ArrayList<Tag> tags) {
        for (Tag tag : tags) {
            tag.setGuideId(id);
            DBTags.update(database, id, tag);
        }
    }

    public ArrayList<Banner> getBanners() {
        return DBBanners.getBanners(database, id);
    }

    public void setBanners(ArrayList<Banner> banners) {
        for (Banner banner : banners) {
            banner.setGuideId(id);
            DBBanners.update(database, banner);
        }
    }

    public JSONArray getScheme(String locale) {
        return DBSchemes.get(database, id, locale);
    }

    public void setSchemes(ArrayList<Scheme> schemes) {
        for (Scheme scheme : schemes) {
            // Scheme exposes guideId as a field, so it is assigned directly rather than through a
            // setter.
            scheme.guideId = id;
            DBSchemes.update(database, scheme);
        }
    }

    public ArrayList<GuideObject> getObjects() {
        return DBEntities.getObjs(database, id);
    }

    /**
     * Null entries are skipped here. setEvents and setRoutes have no such check, so their lists
     * must contain no nulls.
     */
    public void setObjects(ArrayList<GuideObject> objects) {
        for (GuideObject object : objects) {
            if (object != null) {
                object.setGuideId(id);
                DBEntities.update(database, id, object);
            }
        }
    }

    public ArrayList<Event> getEvents() {
        return DBEntities.getEvents(database, id);
    }

    public void setEvents(ArrayList<Event> events) {
        for (Event event : events) {
            event.setGuideId(id);
            DBEntities.update(database, id, event);
        }
    }

    public ArrayList<Route> getRoutes() {
        return DBEntities.getRoutes(database, id);
    }

    public void setRoutes(ArrayList<Route> routes) {
        for (Route route : routes) {
            route.setGuideId(id);
            DBEntities.update(database, id, route);
        }
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setIsSyncked(boolean isSynced) {
        this.isSynced = isSynced;
    }

    /**
     * Calls the String overload of DBPlanes.delete with the list name, whereas deleteObjectPlanes
     * passes an int object id.
     */
    public void deleteListObjectPlanes(String listName) {
        DBPlanes.delete(database, id, listName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in GuideData(Parcel): int, long, string, list,
        // serializable. Swapping two lines would misread every later field.
        dest.writeInt(id);
        dest.writeLong(versionSavedAt);
        dest.writeString(pathToResources);
        dest.writeList(weatherLocations);
        // mapRegions is written with Java serialization, so MapRegions has to implement
        // Serializable.
        dest.writeSerializable(mapRegions);
    }

    protected GuideData(Parcel in) {
        id = in.readInt();
        versionSavedAt = in.readLong();
        pathToResources = in.readString();
        // A fresh list is allocated because readList fills a list the caller supplies; Long's
        // class loader resolves the boxed elements.
        weatherLocations = new ArrayList<>();
        in.readList(weatherLocations, Long.class.getClassLoader());
        mapRegions = (MapRegions) in.readSerializable();
    }

    /**
     * This is the Parcelable factory Android uses to rebuild GuideData objects and arrays;
     * instances restored this way need setDatabase before any query.
     */
    public static final Creator<GuideData> CREATOR = new Creator<GuideData>() {
        @Override
        public GuideData createFromParcel(Parcel in) {
            return new GuideData(in);
        }

        @Override
        public GuideData[] newArray(int size) {
            return new GuideData[size];
        }
    };
}
