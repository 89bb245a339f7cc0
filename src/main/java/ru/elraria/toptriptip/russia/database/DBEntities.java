/*
 * Keeps three kinds of guide entities in one SQLite table, "Entities", and tells them apart with
 * the type column: "o" for objects, "e" for events and "r" for routes. Reads go through
 * objFromCursor, which Event and Route reuse before adding their own timestamp or length columns.
 * List and map fields are stored as JSON text through the Database wrapper's toGson and fromGson.
 * Each entity's tags live in the separate table run by the nested DBTag class. update rewrites
 * those tags before saving the row, and every delete method here also clears the matching tags.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import ru.elraria.toptriptip.russia.data.gudedata.ContentItem;
import ru.elraria.toptriptip.russia.data.gudedata.Event;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Like;
import ru.elraria.toptriptip.russia.data.gudedata.Route;

public class DBEntities {
    //columns
    public static final String id = "id";
    public static final String guideId = "guideId";
    public static final String defaultName = "defaultName";
    public static final String parent = "parent";
    public static final String parentObject = "parentObject";
    public static final String parentEvent = "parentEvent";
    public static final String parentRoute = "parentRoute";
    public static final String adv = "adv";
    public static final String modified = "modified";
    public static final String enabled = "enabled";
    public static final String associatedObjec = "associatedObjec";
    public static final String associatedEvent = "associatedEvent";
    public static final String associatedRoute = "associatedRoute";
    public static final String points = "points";
    public static final String images = "images";
    public static final String commonImages = "commonImages";
    public static final String banners = "banners";
    public static final String audio = "audio";
    public static final String conten = "conten";
    public static final String type = "type";
    /**
     * likes, liked and visited have a default of 0 in the schema, so a row inserted without them
     * still reads back as 0.
     */
    public static final String likes = "likes";
    public static final String liked = "liked";
    public static final String visited = "visited";
    /**
     * startTimestamp and stopTimestamp carry data only for events and length only for routes.
     * update writes 0 into these columns for the other kinds.
     */
    public static final String startTimestamp = "startTimestamp";
    public static final String stopTimestamp = "stopTimestamp";
    public static final String length = "length";

    //table
    public static final String table = "Entities";
    /**
     * The primary key includes type, so an object, an event and a route may share the same id
     * within one guide. This is why every single-row lookup, update and delete here also binds the
     * type.
     */
    public static final String create = "create table if not exists " + table + " ("
            + id + " integer,"
            + guideId + " integer,"
            + defaultName + " text,"
            + parent + " integer,"
            + parentObject + " integer,"
            + parentEvent + " integer,"
            + parentRoute + " integer,"
            + adv + " integer,"
            + modified + " integer,"
            + enabled + " integer,"
            + associatedObjec + " text,"
            + associatedEvent + " text,"
            + associatedRoute + " text,"
            + points + " text,"
            + images + " text,"
            + commonImages + " text,"
            + banners + " text,"
            + audio + " text,"
            + conten + " text,"
            + likes + " integer default 0,"
            + liked + " integer default 0,"
            + visited + " integer default 0,"
            + startTimestamp + " integer,"
            + stopTimestamp + " integer,"
            + length + " integer,"
            + type + " text,"
            + "primary key (" + id + ", " + guideId  + "," + type + ")"
            +")";

    /**
     * Unlike in the audio and banner classes, the readers here look columns up by name. The order
     * of this array does not matter to them, and a select * cursor works as well.
     */
    public static final String[] colums = {
            id, guideId, defaultName, parent, parentObject, parentEvent, parentRoute, adv, modified,
            enabled, associatedObjec, associatedEvent, associatedRoute, points, images, commonImages,
            banners, audio, conten, likes, liked, visited, startTimestamp, stopTimestamp, length,
            type
    };

    /**
     * The type column decides which builder runs. A row with a type other than "o", "e" or "r"
     * yields null, so lists built from this method can contain null entries.
     */
    public static GuideObject fromCursor(Database db, Cursor cursor){
        switch (cursor.getString(cursor.getColumnIndex(DBEntities.type))) {
            case "o": return objFromCursor(db, cursor);
            case "e": return eventFromCursor(db, cursor);
            case "r": return routeFromCursor(db, cursor);
            default: return null;
        }
    }

    /**
     * Every value is found through getColumnIndex, so the cursor only needs to contain these
     * columns under these names. The JSON text columns are rebuilt as Integer lists, a Point list
     * and the content map. liked and visited are read as plain ints, 0 or 1 as written by the
     * update methods.
     */
    public static GuideObject objFromCursor(Database db, Cursor cursor) {
        return new GuideObject(
                cursor.getInt(cursor.getColumnIndex(DBEntities.id)),
                cursor.getInt(cursor.getColumnIndex(DBEntities.guideId)),
                cursor.getString(cursor.getColumnIndex(DBEntities.defaultName)),
                cursor.getInt(cursor.getColumnIndex(DBEntities.parent)),
                cursor.getInt(cursor.getColumnIndex(DBEntities.parentObject)),
                cursor.getInt(cursor.getColumnIndex(DBEntities.parentEvent)),
                cursor.getInt(cursor.getColumnIndex(DBEntities.parentRoute)),
                cursor.getLong(cursor.getColumnIndex(DBEntities.adv)),
                cursor.getLong(cursor.getColumnIndex(DBEntities.modified)),
                cursor.getInt(cursor.getColumnIndex(DBEntities.enabled)),
                null,
                db.<ArrayList<Integer>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.associatedObjec)), new TypeToken<ArrayList<Integer>>() {}.getType()),
                db.<ArrayList<Integer>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.associatedEvent)), new TypeToken<ArrayList<Integer>>() {}.getType()),
                db.<ArrayList<Integer>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.associatedRoute)), new TypeToken<ArrayList<Integer>>() {}.getType()),
                db.<ArrayList<GuideObject.Point>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.points)), new TypeToken<ArrayList<GuideObject.Point>>() {}.getType()),
                db.<ArrayList<Integer>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.images)), new TypeToken<ArrayList<Integer>>() {}.getType()),
                db.<ArrayList<Integer>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.commonImages)), new TypeToken<ArrayList<Integer>>() {}.getType()),
                db.<ArrayList<Integer>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.banners)), new TypeToken<ArrayList<Integer>>() {}.getType()),
                db.<ArrayList<Integer>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.audio)), new TypeToken<ArrayList<Integer>>() {}.getType()),
                db.<HashMap<String, ArrayList<ContentItem>>>fromGson(cursor.getString(cursor.getColumnIndex(DBEntities.conten)), new TypeToken<HashMap<String, ArrayList<ContentItem>>>() {}.getType()),
                cursor.getInt(cursor.getColumnIndex(likes)),
                cursor.getInt(cursor.getColumnIndex(liked)),
                cursor.getInt(cursor.getColumnIndex(visited))
        );
    }

    /**
     * The shared fields are built first by objFromCursor and then wrapped with the two timestamps,
     * so event rows must carry every object column as well.
     */
    public static Event eventFromCursor(Database db, Cursor cursor) {
        return new Event(objFromCursor(db, cursor),
                cursor.getLong(cursor.getColumnIndex(DBEntities.startTimestamp)),
                cursor.getLong(cursor.getColumnIndex(DBEntities.stopTimestamp))
        );
    }

    /**
     * Like eventFromCursor, this wraps the common object fields and adds only the route's length
     * column.
     */
    public static Route routeFromCursor(Database db, Cursor cursor) {
        return new Route(objFromCursor(db, cursor),
                cursor.getLong(cursor.getColumnIndex(DBEntities.length))
        );
    }

    /**
     * Only rows with enabled greater than 0 are returned. The orderBy of plain likes sorts
     * ascending, so the least-liked objects come first.
     */
    public static ArrayList<GuideObject> getObjs(Database database, int guideId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.query(
                table,
                colums,
                DBEntities.type + "=? and " + DBEntities.guideId + "=? and " +  enabled + "> 0",
                new String[]{"o", guideId + ""},
                null,
                null,
                likes
        );
        ArrayList<GuideObject> result = new ArrayList<>();
        while (c.moveToNext()) {
            result.add(objFromCursor(database, c));
        }
        c.close();
        return result;
    }

    /**
     * Events are sorted by startTimestamp and, where two start at the same time, by stopTimestamp,
     * both ascending. Disabled events are skipped.
     */
    public static ArrayList<Event> getEvents(Database database, int guideId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.query(
                table,
                colums,
                type + "=? and " + DBEntities.guideId + "=? and " +  enabled + "> 0",
                new String[]{"e", guideId + ""},
                null,
                null,
                startTimestamp + "," + stopTimestamp
                );
        ArrayList<Event> result = new ArrayList<>();
        while (c.moveToNext()) {
            result.add(eventFromCursor(database, c));
        }
        c.close();
        return result;
    }

    /**
     * Routes get the same enabled filter and ascending order by likes as getObjs.
     */
    public static ArrayList<Route> getRoutes(Database database, int guideId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.query(
                table,
                colums,
                type + "=? and " + DBEntities.guideId + "=? and " +  enabled + "> 0",
                new String[]{"r", guideId + ""},
                null,
                null,
                likes
        );
        ArrayList<Route> result = new ArrayList<>();
        while (c.moveToNext()) {
            result.add(routeFromCursor(database, c));
        }
        c.close();
        return result;
    }

    /**
     * The type "o" is bound along with id and guideId because of the three-part key. The method
     * returns null when no enabled or disabled object matches, since no enabled filter is applied
     * here.
     */
    public static GuideObject getObj(Database databaseWrapper, int id, int guideId) {
        SQLiteDatabase db = databaseWrapper.getReadableDatabase();
        Cursor cursor = db.query(
                table,
                colums,
                DBEntities.id + "=? and " + DBEntities.type + "=? and " + DBEntities.guideId + "=?",
                new String[]{id + "", "o", guideId + ""},
                null,
                null,
                null,
                "1"
        );

        GuideObject result = null;

        while (cursor.moveToNext()) {
            result = objFromCursor(databaseWrapper, cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * This is the same lookup as getObj but fixed to type "e" and built with eventFromCursor,
     * giving null when absent.
     */
    public static Event getEvent(Database databaseWrapper, int id, int guideId) {
        SQLiteDatabase db = databaseWrapper.getReadableDatabase();
        Cursor cursor = db.query(
                table,
                colums,
                DBEntities.id + "=? and " + DBEntities.type + "=? and " + DBEntities.guideId + "=?",
                new String[]{id + "", "e", guideId + ""},
                null,
                null,
                null,
                "1"
        );

        Event result = null;

        while (cursor.moveToNext()) {
            result = eventFromCursor(databaseWrapper, cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * This is the same lookup fixed to type "r"; the Route it returns carries the length column.
     */
    public static Route getRoute(Database databaseWrapper, int id, int guideId) {
        SQLiteDatabase db = databaseWrapper.getReadableDatabase();
        Cursor cursor = db.query(
                table,
                colums,
                DBEntities.id + "=? and " + DBEntities.type + "=? and " + DBEntities.guideId + "=?",
                new String[]{id + "", "r", guideId + ""},
                null,
                null,
                null,
                "1"
        );

        Route result = null;

        while (cursor.moveToNext()) {
            result = routeFromCursor(databaseWrapper, cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * Deletes every entity row of the guide and then every tag row of that guide, so no tags are
     * left pointing at removed entities.
     */
    public static void delete(Database databaseWrapper, GuideData guide) {
        SQLiteDatabase db = databaseWrapper.getWritableDatabase();
        db.delete(table, guideId + "=?", new String[]{guide.getId() + ""});
        DBEntities.DBTag.delete(databaseWrapper, guide.getId());
    }

    /**
     * The id, guide and type "o" together pick the single row. The tags for the same id and type
     * are removed next.
     */
    public static void deleteObj(Database databaseWrapper, GuideData guide, int elementId) {
        SQLiteDatabase db = databaseWrapper.getWritableDatabase();
        db.delete(table, id + "=? and " + guideId + "=? and " + type + "=?", new String[]{elementId + "", guide.getId() + "", "o"});
        DBEntities.DBTag.delete(databaseWrapper, guide.getId(), elementId, "o");
    }

    public static void deleteEvent(Database databaseWrapper, GuideData guide, int elementId) {
        SQLiteDatabase db = databaseWrapper.getWritableDatabase();
        db.delete(table, DBEntities.id + "=? and " + DBEntities.guideId + "=? and " + DBEntities.type + "=?", new String[]{elementId + "", guide.getId() + "", "e"});
        DBEntities.DBTag.delete(databaseWrapper, guide.getId(), elementId, "e");
    }

    public static void deleteRoute(Database databaseWrapper, GuideData guide, int elementId) {
        SQLiteDatabase db = databaseWrapper.getWritableDatabase();
        db.delete(table, DBEntities.id + "=? and " + DBEntities.guideId + "=? and "+ DBEntities.type + "=?", new String[]{elementId + "", guide.getId() + "", "r"});
        DBEntities.DBTag.delete(databaseWrapper, guide.getId(),  elementId, "r");
    }

    /**
     * The new likes count comes from the object in memory, not from the table. For example,
     * getLikes 5 with liked true writes 6, and with liked false writes 4. Only an existing row is
     * changed; nothing is inserted when the key does not match.
     */
    public static void updateLikedState(Database database, int guideId, GuideObject object, boolean liked) {
        ContentValues cv = new ContentValues();
        cv.put(DBEntities.likes, object.getLikes() + (liked ? 1 : -1));
        cv.put(DBEntities.liked, liked ? 1 : 0);
        SQLiteDatabase db = database.getWritableDatabase();
        db.update(table, cv, DBEntities.id + " =? and " + DBEntities.guideId + "=? and " + DBEntities.type + "=?", new String[]{object.getId() + "", guideId + "", object.getType()});
    }

    /**
     * Only the visited flag changes, stored as 1 or 0. As with liked, a missing row is left
     * missing.
     */
    public static void updateVisitedState(Database database, int guideId, GuideObject object, boolean visited) {
        ContentValues cv = new ContentValues();
        cv.put(DBEntities.visited, visited ? 1 : 0);
        SQLiteDatabase db = database.getWritableDatabase();
        db.update(table, cv, DBEntities.id + " =? and " + DBEntities.guideId + "=? and " + DBEntities.type + "=?", new String[]{object.getId() + "", guideId + "", object.getType()});
    }

    /**
     * One ContentValues and one selectionArgs array are reused for every Like. Index 2 holds the
     * guide id throughout, and indices 0 and 1 are overwritten on each pass.
     */
    public static void updateLikes(Database database, ArrayList<Like> likes, int guideId) {
        ContentValues cv = new ContentValues();
        String[] selectionArgs = new String[3];
        selectionArgs[2] = guideId + "";
        for (Like l : likes) {
            cv.clear();
            cv.put(DBEntities.likes, l.getCounter());
            // The first positive id wins, checked in the order object, route, event. For example,
            // objectId 0, routeId 7 and eventId 3 gives the arguments ("7", "r", guideId). The
            // order of the arguments matches the where clause: id, then type, then guideId.
            if (l.getObjectId() > 0) {
                selectionArgs[0] = l.getObjectId() + "";
                selectionArgs[1] = "o";
            } else if (l.getRouteId() > 0) {
                selectionArgs[0] = l.getRouteId() + "";
                selectionArgs[1] = "r";
            } else if (l.getEventId() > 0) {
                selectionArgs[0] = l.getEventId() + "";
                selectionArgs[1] = "e";
            } else {
                // A Like with no positive id has no row to target and is skipped without a write.
                continue;
            }
            SQLiteDatabase db = database.getWritableDatabase();
            db.update(table, cv, DBEntities.id + "=? and " + DBEntities.type + "=? and " + DBEntities.guideId + "=?", selectionArgs);
        }
    }

    /**
     * The type is bound as an argument, while guideId, an int, is joined into the SQL as a number.
     * select * works here because fromCursor looks columns up by name. For sType "e" or "r" the
     * list holds Event or Route instances typed as GuideObject.
     */
    public static ArrayList<GuideObject> getLiked(Database database, String sType, int guideId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + table + " where " + DBEntities.type + "=? and " + DBEntities.liked + "=1 and " + DBEntities.guideId + "=" + guideId, new String[]{sType});
        ArrayList<GuideObject> result = new ArrayList<>();
        while (c.moveToNext()) {
            result.add(fromCursor(database, c));
        }
        c.close();
        return result;
    }

    /**
     * The tags are replaced first: all existing tag rows for this guide, id and type are deleted,
     * and then each current tag is inserted. Because the tag table has no key, inserting without
     * that delete would duplicate tags on every save.
     */
    public static void update(Database database, int guideId, GuideObject object) {
        DBEntities.DBTag.delete(database, guideId, object.getId(), object.getType());
        for (GuideObject.Tag t : object.getTags()) {
            DBEntities.DBTag.update(database, guideId, object.getId(), object.getType(), t);
        }

        ContentValues cv = new ContentValues();
        cv.put(id, object.getId());
        cv.put(DBEntities.guideId, object.getGuideId());
        cv.put(defaultName, object.getDefaultName());
        cv.put(parent, object.getParent());
        cv.put(parentObject, object.getParentObject());
        cv.put(parentEvent, object.getParentEvent());
        cv.put(parentRoute, object.getParentRoute());
        cv.put(adv, object.getAdv());
        cv.put(modified, object.getModified());
        cv.put(enabled, object.getEnabled());
        cv.put(associatedObjec, database.toGson(object.getAssociatedObjects()));
        cv.put(associatedEvent, database.toGson(object.getAssociatedEvents()));
        cv.put(associatedRoute, database.toGson(object.getAssociatedRoutes()));
        cv.put(points, database.toGson(object.getPoints()));
        cv.put(images, database.toGson(object.getImages()));
        cv.put(commonImages, database.toGson(object.getCommonImages()));
        cv.put(banners, database.toGson(object.getBanners()));
        cv.put(audio, database.toGson(object.getAudio()));
        cv.put(DBEntities.conten, database.toGson(object.getContent()));
        // The casts run only when the type is "e" or "r". An object whose type is "e" must
        // therefore really be an Event, and "r" a Route, or a ClassCastException is thrown.
        cv.put(startTimestamp, object.getType().equals("e") ? ((Event)object).getStartTimestamp() : 0);
        cv.put(stopTimestamp, object.getType().equals("e") ? ((Event)object).getStopTimestamp() : 0);
        cv.put(DBEntities.length, object.getType().equals("r") ? ((Route)object).getLength() : 0);
        cv.put(type, object.getType());

        SQLiteDatabase db = database.getWritableDatabase();

        // The method tries an update of the existing row first and inserts only when zero rows
        // matched. A new entity is therefore added, while an existing one keeps any column not
        // listed in the values.
        if (db.update(table, cv, DBEntities.id + " =? and " + DBEntities.guideId + "=? and " + DBEntities.type + "=?", new String[]{object.getId() + "", guideId + "", object.getType()}) == 0) {
            db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static class DBTag {
        // column "typeId" holds the tag id, column "tagId" holds the entity id
        public static final String guideId = "guideId";
        public static final String tagId = "typeId";
        public static final String objOrder = "inTypeOrder";
        public static final String entityId = "tagId";
        public static final String entityType = "type";

        //table
        public static final String table = "EntitiesInnerTag";
        public static final String create = "create table if not exists " + table + " ("
                + tagId + " integer,"
                + objOrder + " integer,"
                + DBTag.entityId + " integer,"
                + entityType + " text,"
                + DBTag.guideId + " integer"
                +")";

        /**
         * Despite its name, this method always inserts a new row. Callers clear the old tags
         * first, as DBEntities.update does.
         */
        public static void update(Database database, int guideId, int entityId, String entityType, GuideObject.Tag tag) {
            ContentValues cv = new ContentValues();
            cv.put(tagId, tag.getTagId());
            cv.put(objOrder, tag.getObjOrder());
            cv.put(DBTag.entityId, entityId);
            cv.put(DBTag.entityType, entityType);
            cv.put(DBTag.guideId, guideId);
            SQLiteDatabase db = database.getWritableDatabase();
            db.insert(table, null, cv);
        }

        /**
         * Removes every tag row of the guide, whichever entity it belongs to.
         */
        public static void delete(Database database, int guideId) {
            SQLiteDatabase db = database.getWritableDatabase();
            db.delete(table, DBTag.guideId + "=?", new String[]{guideId + ""});
        }

        /**
         * Matches the guide, the entity id stored in the "tagId" column and the type, so only one
         * entity's tags are removed.
         */
        public static void delete(Database database, final int guideId, final int entityId, final String entType) {
            SQLiteDatabase db = database.getWritableDatabase();
            db.delete(table, DBTag.guideId + "=? and " + DBTag.entityId + "=? and " + DBTag.entityType + "=?", new String[]{guideId + "", entityId + "", entType});
        }

        /**
         * The values are read by position: index 0 and index 1 are the typeId and inTypeOrder
         * columns in the table's create order. A cursor passed here must select those two columns
         * first, in that order.
         */
        public static GuideObject.Tag fromCursor(Cursor cursor) {
            return new GuideObject.Tag(cursor.getInt(0), cursor.getInt(1));
        }
    }

}
