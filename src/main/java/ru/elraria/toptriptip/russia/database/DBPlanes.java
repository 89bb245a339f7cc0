/*
 * Stores the user's plan lists for each guide in one SQLite table and keeps them in step with a
 * server. Each list is a header row, which carries objectId -1 and objectType 'empty' through the
 * column defaults, plus one row per object with the same list name. Every row carries an ordering,
 * a serverId (0 until the server has assigned one), an update flag and a timestamp in seconds. The
 * local editing methods add, remove and reorder rows, and pull and push copy a guide's rows to and
 * from JSON. The sync methods build upload sets from the rows, record the server ids that come
 * back, and rebuild a guide after a merge.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elraria.toptriptip.russia.api.ApiResponse;
import ru.elraria.toptriptip.russia.data.VisitObject;
import ru.elraria.toptriptip.russia.data.WantVisitData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.utils.Callback;

public class DBPlanes {

    /**
     * Several queries below use the literal column names ("list", "ordering", "serverId", "time",
     * "updFlag", "objectType"), so renaming one of these constants also needs those string
     * literals changed.
     */
    public static final String table = "Planes";
    public static final String guideId = "guideId";
    public static final String objectId = "objectId";
    public static final String objectType = "objectType";
    public static final String list = "list";
    public static final String order = "ordering";
    public static final String serverId = "serverId";
    private static final String updtFlag = "updFlag";
    private static final String timestamp = "time";

    /**
     * Each ALTER adds one of the later columns to an existing table; SQLite rejects it with a
     * duplicate-column error if the table already has that column, as a table built by the create
     * statement below does.
     */
    public static String create_add_timestamp = " alter table " + table + " add column " + timestamp + " integer";
    public static String create_add_server_id = " alter table " + table + " add column " + serverId + " integer";
    public static String create_add_update_flag = " alter table " + table + " add column " + updtFlag + " integer";

    /**
     * Because objectId, objectType and list are all in the primary key, one object can sit in
     * several lists but only once per list. A header row and an item of the same list differ by
     * objectId and objectType. The REPLACE inserts below depend on this key to overwrite rows.
     */
    public static final String create =
            "create table if not exists " + table + " (" +
                    guideId + " integer," +
                    objectId + " integer default -1," +
                    objectType + " text default 'empty'," +
                    list + " text," +
                    order + " integer, " +
                    serverId + " integer default 0, " +
                    updtFlag + " integer default 0, " +
                    timestamp + " integer default 0, " +
                    "primary key (" + guideId + ", " + objectId + "," + objectType + "," + list + "))";

    /**
     * Removes every row of the guide, headers and items alike.
     */
    public static void delete(Database db, GuideData guide) {
        delete(db, guide.getId());
    }

    public static void delete(Database db, int guideId) {
        db.getWritableDatabase().delete(table, DBPlanes.guideId + "=?", new String[]{String.valueOf(guideId)});
    }

    /*для создания нового списка и проверки было ли такое название*/
    public synchronized static HashSet<WantVisitData> checkSyncListName(Database db, int guideId) {
        // Finds header rows (objectId -1) of this guide that still have serverId 0, that is lists
        // not yet known to the server. Each one becomes a WantVisitData that holds only the guide
        // id and the list name.
        Log.e("LOG", "База во время проверки списков названий:");
        Cursor cursor = db.getReadableDatabase().query(table,
                new String[]{list, DBPlanes.guideId},
                DBPlanes.guideId + "=? and " + serverId + "=0 and " + objectId + "=-1",
                new String[]{String.valueOf(guideId)}, null, null, null, null);
        HashSet<WantVisitData> hashSet = new HashSet<>();
        Log.i("LOG", "Берем из БД не отсинхронизированные данные по serverId=0");
        while (cursor.moveToNext()) {
            hashSet.add(new WantVisitData(null, guideId, cursor.getString(cursor.getColumnIndex(list))));
        }
        cursor.close();
        return hashSet;
    }

    /**
     * Matches on the name alone, so the header and every item of that list go together.
     */
    public static void delete(Database db, int guideId, String listName) {
        db.getWritableDatabase().delete(table, DBPlanes.guideId + "=? and " + list + "=?",
                new String[]{String.valueOf(guideId), listName});
    }

    /**
     * objectType is not matched, so rows of different types that share the id are all removed from
     * every list. Passing -1 matches every list header of the guide.
     */
    public static void delete(Database db, int guideId, int objectId) {
        db.getWritableDatabase().delete(table, DBPlanes.guideId + "=? and " + DBPlanes.objectId + "=?",
                new String[]{String.valueOf(guideId), String.valueOf(objectId)});
    }

    /**
     * Matches the full primary key, so at most one row is removed.
     */
    public static void delete(Database db, int guideId, int objectId, String objecType, String listName) {
        db.getWritableDatabase().delete(table, DBPlanes.guideId + "=? and " + DBPlanes.objectId + "=? and " + DBPlanes.objectType + "=? and " + list + "=?",
                new String[]{guideId + "", objectId + "", objecType, listName});
    }

    /**
     * True if the object sits in any list of the guide. The limit of 1 stops the scan at the first
     * match.
     */
    public static boolean isInPlanes(Database db, int guideId, GuideObject object) {
        Cursor cursor = db.getReadableDatabase().query(table, new String[]{order},
                DBPlanes.guideId + "=? and " + objectId + "=? and " + objectType + "=?",
                new String[]{guideId + "", object.getId() + "", object.getType()},
                null, null, null, "1");
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    /**
     * Removes the object from every list of the guide but leaves the list headers in place.
     */
    public static void deleteFromAllPlanes(Database db, int guideId, GuideObject object) {
        db.getWritableDatabase().delete(table,
                DBPlanes.guideId + "=? and " + DBPlanes.objectId + "=? and " + DBPlanes.objectType + "=?",
                new String[]{String.valueOf(guideId), String.valueOf(object.getId()), object.getType()});
    }

    public static void addToPlanes(Database db, int guideId, String listName, GuideObject object) {
        // Creates the header first, so that a list is never left with items but no header row.
        if (!hasList(db, guideId, listName)) addList(db, guideId, listName, 0);
        // The filter also matches the list's header row, whose ordering is the list's position
        // among lists. With a header at ordering 3 and no items, the first item gets 4; with items
        // up to 7, the next item gets 8.
        Cursor cursor = db.getReadableDatabase()
                .query(table, new String[]{order},
                        DBPlanes.guideId + "=? and " + DBPlanes.list + "=?",
                        new String[]{String.valueOf(guideId), listName},
                        null, null, order + " DESC", "1");
        // From here on, order is the local int; the column name is reached only as DBPlanes.order.
        int order = 0;
        if (cursor.moveToNext()) {
            order = cursor.getInt(0) + 1;
        }
        cursor.close();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBPlanes.guideId, guideId);
        contentValues.put(objectId, object.getId());
        contentValues.put(objectType, object.getType());
        contentValues.put(timestamp, System.currentTimeMillis() / 1000);     // время в сек
        contentValues.put(list, listName);
        contentValues.put(DBPlanes.order, order);
        // On conflict SQLite deletes the old row and inserts this one, so re-adding an object
        // moves it to the end and resets serverId and updFlag to their default 0.
        db.getWritableDatabase().insertWithOnConflict(table, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static ArrayList<String> getPlanesList(Database db, int guideId) {
        Log.i("LOG", "Получаем данные, список листов-названий");
        // Only header rows carry 'empty', so this returns each list name once, in display order.
        Cursor cursor = db.getReadableDatabase().query(table, new String[]{"list", "ordering"},
                DBPlanes.guideId + "=? and " + objectType + "='empty'",
                new String[]{guideId + ""}, null, null, "ordering asc");
        ArrayList<String> planesList = new ArrayList<>();
        while (cursor.moveToNext()) {
            planesList.add(cursor.getString(0));
        }
        cursor.close();
        return planesList;
    }

    public static boolean isInPlanes(Database db, int guideId, String listName, GuideObject object) {
        Cursor cursor = db.getReadableDatabase().query(table, null,
                DBPlanes.guideId + "=? and " + DBPlanes.objectId + "=? and " + objectType + "=? and " + list + "=?",
                new String[]{String.valueOf(guideId), object.getId() + "", object.getType(), listName},
                null, null, null, "1");
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    public static void removeFromPlanes(Database db, int guideId, String listName, GuideObject object) {
        db.getReadableDatabase().delete(table,
                DBPlanes.guideId + "=? and " + DBPlanes.objectId + "=? and " + DBPlanes.objectType + "=? and " + list + "=?",
                new String[]{String.valueOf(guideId), object.getId() + "", object.getType(), listName});
    }

    /**
     * Matches any row with the name, header or item, so a list with leftover items but no header
     * still counts as present.
     */
    public static boolean hasList(Database db, int guideId, String listName) {
        Cursor cursor = db.getReadableDatabase().query(table, null,
                DBPlanes.guideId + "=? and " + list + "=?",
                new String[]{String.valueOf(guideId), listName},
                null, null, null, "1");
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    public static synchronized void addList(Database db, int guideId, String listName, int id) {
        // The next list position is the highest header ordering plus one. With headers at 0, 1 and
        // 2 the new list gets 3; with no headers it gets 0.
        Cursor cursor = db.getReadableDatabase().query(table, new String[]{order},
                DBPlanes.guideId + "=? and " + objectType + "='empty'",
                new String[]{String.valueOf(guideId)}, null, null, order + " desc", "1");
        int order = 0;
        if (cursor.moveToNext()) {
            order = cursor.getInt(0) + 1;
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put(DBPlanes.guideId, guideId);
        contentValues.put(list, listName);
        contentValues.put(DBPlanes.order, order);
        contentValues.put(serverId, id);
        // A nonzero id marks the list as coming from the server (flag 1); a new local list keeps
        // flag 0 and serverId 0.
        contentValues.put(updtFlag, id == 0 ? 0 : 1);
        contentValues.put(timestamp, System.currentTimeMillis() / 1000);       // время в сек
        // objectId and objectType are left out so that the column defaults turn this into a header
        // row. Re-adding an existing list replaces its header, which moves the list to the end and
        // overwrites its serverId.
        db.getWritableDatabase().insertWithOnConflict(table, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static synchronized void update(Database db, int guideId, String listName, ArrayList<GuideObject> objects) {
        // Deleting first removes items that are no longer in objects. The header is then
        // re-created with serverId 0 and an ordering after all the remaining lists.
        delete(db, guideId, listName);
        addList(db, guideId, listName, 0);
        ContentValues contentValues;
        // Items are numbered from 0 in the order of objects, unlike addToPlanes, which numbers
        // them after the header's ordering.
        int order = 0;
        for (GuideObject object : objects) {
            contentValues = new ContentValues();
            contentValues.put(DBPlanes.guideId, guideId);
            contentValues.put(list, listName);
            contentValues.put(DBPlanes.order, order++);
            contentValues.put(objectId, object.getId());
            contentValues.put(objectType, object.getType());
            contentValues.put(timestamp, System.currentTimeMillis() / 1000);   // время в сек
            db.getWritableDatabase().insertWithOnConflict(table, null, contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static synchronized void update(Database db, int guideId, ArrayList<Pair<String, ArrayList<GuideObject>>> data) {
        // The GuideData is built only to carry the id into delete, which clears every list of the
        // guide.
        delete(db, new GuideData(guideId));
        ContentValues contentValues;
        int order = 0;
        for (Pair<String, ArrayList<GuideObject>> pair : data) {
            contentValues = new ContentValues();
            contentValues.put(DBPlanes.guideId, guideId);
            contentValues.put(list, pair.first);
            // This header is overwritten straight away: the nested update deletes the list and
            // addList re-inserts it at the highest header ordering plus one. For pairs A and B, A
            // ends at 0 and B at 1, so the final order still follows data.
            contentValues.put(DBPlanes.order, order++);
            contentValues.put(objectId, -1);
            contentValues.put(objectType, "empty");
            contentValues.put(timestamp, System.currentTimeMillis() / 1000);   // время в сек
            db.getWritableDatabase().insertWithOnConflict(table, null, contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE);
            update(db, guideId, pair.first, pair.second);
        }
    }

    /**
     * Exports every row of the guide, headers included, as a JSON array keyed by column name; the
     * guide id itself is left out, and push supplies it again.
     */
    public static String pull(Database db, int guideId) throws Exception {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = db.getReadableDatabase().query(table, null,
                DBPlanes.guideId + "=?",
                new String[]{String.valueOf(guideId)}, null, null, null);
        while (cursor.moveToNext()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(objectId, cursor.getInt(cursor.getColumnIndex(objectId)));
            jsonObject.put(objectType, cursor.getString(cursor.getColumnIndex(objectType)));
            jsonObject.put(list, cursor.getString(cursor.getColumnIndex(list)));
            jsonObject.put(order, cursor.getInt(cursor.getColumnIndex(order)));
            jsonObject.put(serverId, cursor.getLong(cursor.getColumnIndex(serverId)));
            jsonObject.put(updtFlag, cursor.getInt(cursor.getColumnIndex(updtFlag)));
            jsonObject.put(timestamp, cursor.getLong(cursor.getColumnIndex(timestamp)));
            jsonArray.put(jsonObject);
        }
        cursor.close();
        return jsonArray.toString();
    }

    public static synchronized void push(Database db, String data, int guideId) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            JSONObject jsonObject;
            // All of the guide's rows are dropped before parsing. On any exception the rest is
            // skipped and the error is only printed; no transaction wraps this, so rows already
            // removed or inserted stay that way.
            db.getWritableDatabase().delete(table, DBPlanes.guideId + "=?", new String[]{String.valueOf(guideId)});
            ContentValues contentValues;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                contentValues = new ContentValues();
                contentValues.put(DBPlanes.guideId, guideId);
                contentValues.put(objectId, jsonObject.getInt(objectId));
                contentValues.put(objectType, jsonObject.getString(objectType));
                contentValues.put(list, jsonObject.getString(list));
                contentValues.put(order, jsonObject.getInt(order));
                // Without a time value, serverId and updFlag are ignored as well and fall back to
                // their default 0.
                if (jsonObject.isNull(timestamp)) {
                    contentValues.put(timestamp, System.currentTimeMillis() / 1000);        // время в сек
                } else {
                    if (!jsonObject.isNull(serverId)) contentValues.put(serverId, jsonObject.getInt(serverId));
                    if (!jsonObject.isNull(updtFlag)) contentValues.put(updtFlag, jsonObject.getInt(updtFlag));
                    // A stored time of 0 is read back as the string "0" and is replaced by the
                    // current time, as is a missing one.
                    if (jsonObject.getString(timestamp).compareTo("0") != 0) {
                        contentValues.put(timestamp, jsonObject.getLong(timestamp));
                    } else {
                        contentValues.put(timestamp, System.currentTimeMillis() / 1000);        // время в сек
                    }

                }
                db.getWritableDatabase().insertWithOnConflict(table, null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs every row of every guide, for debugging.
     */
    public static void all(Database db) {
        Log.w("LOG", "print database");

        Cursor cursor = db.getReadableDatabase().query(table, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Log.e("LOG", " id=" + cursor.getInt(cursor.getColumnIndex(objectId)) +
                    " gid:" + cursor.getInt(cursor.getColumnIndex(guideId)) +
                    " timestamp:" + cursor.getLong(cursor.getColumnIndex(timestamp)) +
                    " serverId:" + cursor.getInt(cursor.getColumnIndex(serverId)) +
                    " listName:" + cursor.getString(cursor.getColumnIndex(list)) +
                    " objectType:" + cursor.getString(cursor.getColumnIndex(objectType)) +
                    " order:" + cursor.getString(cursor.getColumnIndex(order)) +
                    " updtFlag:" + cursor.getInt(cursor.getColumnIndex(updtFlag)));
        }
        cursor.close();
    }

    /*метод нужен для того, что бы получать актуальный server_id который пришел с сервера в ответ
     * он соответствует локальному списку*/
    public synchronized static void saveServerId(Database db, int guideId, String name, int serverId, Callback callback) {
        // With a server id of 0 or less nothing is written and the callback is not invoked.
        // Otherwise the header and all items of the named list get the id.
        if (serverId > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(DBPlanes.serverId, serverId);
            String[] strings = {String.valueOf(guideId), name};
            db.getWritableDatabase().update(table, contentValues,
                    DBPlanes.guideId + "=? and " + DBPlanes.list + "=?", strings);
            callback.onSuccess(serverId);
        }
    }

    /*берем не обновленные объекты списков, у которых есть serverId*/
    public static HashSet<WantVisitData> takeNoUpdate(Database db, int guideId) {
        // Delegates to getWantVisitDatas.
        return getWantVisitDatas(db, guideId);
    }

    private static HashSet<WantVisitData> getWantVisitDatas(Database db, int guideId) {
        // Collects every distinct nonzero serverId in the table, across all guides; guideId only
        // filters the items read below.
        ArrayList<Integer> serverIds = getIdsIntegers(db, "0");
        HashSet<WantVisitData> datas = new HashSet<>();
        for (Integer integer : serverIds) {
            ArrayList<VisitObject> visitData = getVisitList(db, integer, guideId);
            // Server ids with no unsent items in this guide produce no entry.
            if (visitData.size() <= 0) continue;
            datas.add(new WantVisitData(null, visitData, integer,
                    getNameByServerId(db, integer)));
        }
        return datas;
    }

    private static ArrayList<Integer> getIdsIntegers(Database db, String excludedServerId) {
        // Grouping by serverId returns each id once. The excluded value is passed as the text "0",
        // and the column's integer affinity makes the comparison numeric.
        Cursor cursor = db.getReadableDatabase().query(table, new String[]{"serverId"}, serverId +
                        "!=?",
                new String[]{excludedServerId},
                DBPlanes.serverId, null, null);
        ArrayList<Integer> planesList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                planesList.add(cursor.getInt(cursor.getColumnIndex(DBPlanes.serverId)));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return planesList;
    }

    private static long getTimeById(Database db, Integer serverId) {
        // Grouped by time, so each distinct time is one row. There is no ORDER BY, so with several
        // times the row read first is not fixed by the query.
        Cursor cursor = db.getReadableDatabase().query(table, new String[]{"time"}, "serverId=?",
                new String[]{String.valueOf(serverId)}, DBPlanes.timestamp, null, null);
        long time = 0;
        if (cursor.moveToNext()) {
            time = cursor.getLong(cursor.getColumnIndex(timestamp));
        }
        cursor.close();
        return time;
    }

    synchronized public static String getNameByServerId(Database db, Integer serverId) {
        // Looks up every guide, not just one. Returns "" when no row has the id, and the first
        // group's name when rows with the id carry several names.
        Cursor cursor = db.getReadableDatabase().query(table, new String[]{"list"}, "serverId=?",
                new String[]{String.valueOf(serverId)}, DBPlanes.list, null, null);
        String list = "";
        if (cursor != null && cursor.moveToNext()) list = cursor.getString(cursor.getColumnIndex("list"));
        cursor.close();
        return list;
    }

    public static ArrayList<VisitObject> getVisitList(Database db, int serverId, int guideId) {
        Cursor cursor = db.getReadableDatabase()
                .query(table, new String[]{"objectId", "objectType", "ordering"},
                        "updFlag=0 and guideId=? and objectId>0 and serverId=? ",
                        new String[]{String.valueOf(guideId), String.valueOf(serverId)}, null, null, null);
        ArrayList<VisitObject> data = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                VisitObject visitData = new VisitObject();
                // "o" maps to an object and "r" to a route; any other stored type, including
                // 'empty', is read as an event.
                visitData.setType(cursor.getString(cursor.getColumnIndex("objectType")).compareTo("o") == 0 ? VisitObject.TYPE_OBJECT :
                        (cursor.getString(cursor.getColumnIndex("objectType")).compareTo("r") == 0 ? VisitObject.TYPE_ROUTE : VisitObject.TYPE_EVENT));
                visitData.setPoi(cursor.getInt(cursor.getColumnIndex("objectId")));
                visitData.setO(cursor.getInt(cursor.getColumnIndex(DBPlanes.order)));
                data.add(visitData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return data;
    }

    /**
     * Marks the header and every item of the named list as synced with the given server id (flag
     * 1).
     */
    public synchronized static void saveUpdateServerId(Database db, String title, int serverId, int guideId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBPlanes.serverId, serverId);
        contentValues.put(updtFlag, 1);
        String[] strings = {String.valueOf(guideId), title};
        db.getWritableDatabase().update(table, contentValues, "guideId=? and list=?", strings);
    }

    public static void updateServerId(Database db, int guId) {
        // One ContentValues object is reused; each put overwrites the serverId from the previous
        // pass.
        ContentValues contentValues = new ContentValues();
        ArrayList<Integer> serverIds = getIdsIntegers(db, "0");
        for (Integer serverId : serverIds) {
            contentValues.put(DBPlanes.serverId, serverId);
            // For each known server id, the guide's header that holds it gives a list name, and
            // every row with that name gets the id.
            updateServerIdObject(db, guId, contentValues, serverId);
        }
    }

    synchronized private static void updateServerIdObject(Database db, int guId, ContentValues contentValues, int serverId) {
        Cursor cursor = db.getReadableDatabase().query(table, new String[]{"list"},
                "guideId=? and objectType='empty' and serverId=?",
                new String[]{String.valueOf(guId), String.valueOf(serverId)}, DBPlanes.list, null, null);
        if (cursor.moveToFirst()) {
            String listName = cursor.getString(cursor.getColumnIndex("list"));
            // The update matches on list name only, so rows with the same name in other guides
            // receive the id too.
            db.getWritableDatabase().update(table, contentValues, DBPlanes.list + "=?",
                    new String[]{listName});
        }
        cursor.close();
    }

    public static HashSet<ApiResponse.Data> takeSetAllObject(Database db, int guId) {
        // Delegates to getDataSet.
        return getDataSet(db, guId);
    }

    /*тянем объекты с БД, согласно тем спискам которые попали в записи*/
    public static HashSet<ApiResponse.Data> getDataSet(Database db, int guId) {
        Log.w("LOG", "Получаем списки которые есть в бд на данный момент для сливания");
        // Gets one Data per list header of the guide, so lists with no items are included with an
        // empty value list.
        ArrayList<String> plSet = getPlanesList(db, guId);
        HashSet<ApiResponse.Data> hashSet = new HashSet<>();
        for (String name : plSet) {
            hashSet.add(getData(db, name, guId));
        }
        return hashSet;
    }

    private static ApiResponse.Data getData(Database db, String name, int guId) {
        ApiResponse.Data data = new ApiResponse.Data();
        Cursor cursor = db.getReadableDatabase().query(table, new String[]{"serverId", "list",
                        "time", "objectId", "objectType", "ordering"}
                , "guideId=? and list=? and objectId !=-1",
                new String[]{String.valueOf(guId), name}, null, null, null);
        ArrayList<VisitObject> entryList = new ArrayList<>();
        data.setName(name);
        data.setApp_id(guId);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Created, updated and serverId are overwritten on each row, so the values of the
                // last row read are the ones kept.
                data.setCreated(cursor.getLong(cursor.getColumnIndex("time")));
                data.setUpdated(cursor.getLong(cursor.getColumnIndex("time")));
                data.setServerId(cursor.getInt(cursor.getColumnIndex("serverId")));
                VisitObject object = new VisitObject();
                object.setO(cursor.getInt(cursor.getColumnIndex("ordering")));
                object.setPoi(cursor.getInt(cursor.getColumnIndex("objectId")));
                object.setType(cursor.getString(cursor.getColumnIndex("objectType")).compareTo("o") == 0 ? VisitObject.TYPE_OBJECT :
                        (cursor.getString(cursor.getColumnIndex("objectType")).compareTo("r") == 0 ? VisitObject.TYPE_ROUTE : VisitObject.TYPE_EVENT));
                entryList.add(object);
            } while (cursor.moveToNext());
        }
        data.setList_values(entryList);
        if (cursor != null && !cursor.isClosed()) cursor.close();
        return data;
    }

    /*update база после слития с сервером*/
    public synchronized static void updateAfterMerge(Database db, HashSet<ApiResponse.Data> hashSet, int guId) {
        // The guide is cleared first, and the merged set then becomes its whole content.
        delete(db, guId);
        ContentValues contentValues = new ContentValues();
        for (ApiResponse.Data collection : hashSet) {
            int servId;
            // A nonzero id wins; otherwise serverId is used, and 0 when that is null. For example,
            // id 0 with serverId 15 gives 15, and id 0 with serverId null gives 0.
            if (collection.getId() == 0) {
                servId = collection.getServerId() == null ? 0 : collection.getServerId();
            } else {
                servId = collection.getId();
            }
            // Lists get positions in the iteration order of the HashSet, which the set does not
            // fix.
            addList(db, guId, collection.getName(), servId);
            if (servId == 0) Log.e("ser", "serverID");
            // The ContentValues is shared across collections, but every key is set again for each
            // object, so no value carries over. updFlag is not set, so item rows get the default
            // 0.
            for (VisitObject object : collection.getList_values()) {
                contentValues.put(DBPlanes.objectId, object.getPoi());
                contentValues.put(DBPlanes.objectType, object.getType());
                contentValues.put(DBPlanes.order, object.getO());
                // Items take their guide id from the collection, while the header and the delete
                // above use guId.
                contentValues.put(DBPlanes.guideId, collection.getApp_id());
                contentValues.put(DBPlanes.list, collection.getName());
                contentValues.put(DBPlanes.timestamp, collection.getUpdated());
                contentValues.put(DBPlanes.serverId, servId);
                db.getWritableDatabase().insertWithOnConflict(table, null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

        }
    }

    public static int getServerIdByName(Database db, String name) {
        SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(table, new String[]{"serverId"},
                "list=?", new String[]{name}, DBPlanes.serverId, null, null);
        int serverId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            serverId = cursor.getInt(cursor.getColumnIndex(DBPlanes.serverId));
        }
        if (cursor != null) cursor.close();
        return serverId;
    }

    public static WantVisitData takeAllObjectByName(Database db, int guId, String name) {
        Cursor cursor = db.getReadableDatabase().query(table,
                new String[]{"serverId", "objectType", "objectId", DBPlanes.order},
                DBPlanes.list + "=? and " + DBPlanes.objectId + "!=-1",
                new String[]{name}, null, null, null);
        ArrayList<VisitObject> data = new ArrayList<>();
        WantVisitData wantVd = new WantVisitData();
        // If no item row matches, the returned object has no app id, name, server id or values
        // set.
        if (cursor != null && cursor.moveToFirst()) {
            wantVd.setApp_id(guId);
            wantVd.setName(name);
            // The server id is read from the first item row only.
            wantVd.setServerId(cursor.getInt(cursor.getColumnIndex("serverId")));
            do {
                VisitObject visitData = new VisitObject();
                visitData.setO(cursor.getInt(cursor.getColumnIndex(DBPlanes.order)));
                visitData.setPoi(cursor.getInt(cursor.getColumnIndex(DBPlanes.objectId)));
                visitData.setType(cursor.getString(cursor.getColumnIndex("objectType")).compareTo("o") == 0 ? VisitObject.TYPE_OBJECT :
                        (cursor.getString(cursor.getColumnIndex("objectType")).compareTo("r") == 0 ? VisitObject.TYPE_ROUTE : VisitObject.TYPE_EVENT));
                data.add(visitData);
            } while (cursor.moveToNext());
            wantVd.setList_values(data);
        }
        if (cursor != null) cursor.close();
        return wantVd;
    }

    public static void updateOrderList(Database db, ArrayList<Pair<String, ArrayList<GuideObject>>> lists, int guId) {
        // Only header rows are updated. Each list gets its index in lists, and lists absent from
        // lists keep their old ordering.
        ContentValues contentValues = new ContentValues();
        int order = 0;
        for (Pair<String, ArrayList<GuideObject>> pair : lists) {
            contentValues.put(DBPlanes.order, order++);
            db.getWritableDatabase().update(table, contentValues,
                    guideId + "=? and " + DBPlanes.list + "=? and " + DBPlanes.objectId + "=-1",
                    new String[]{String.valueOf(guId), pair.first});
        }
    }

    /**
     * Item order becomes the index in objects.
     */
    public static void updateOrderObjectsFromList(Database db, ArrayList<GuideObject> objects, String name, int guId) {
        // Each update matches one item by guide, list, id and type. Objects not found in the list
        // change nothing, and the list's header keeps its ordering.
        ContentValues contentValues = new ContentValues();
        int order = 0;
        for (GuideObject object : objects) {
            contentValues.put(DBPlanes.order, order++);
            db.getWritableDatabase().update(table, contentValues, guideId + "=? and "
                    + DBPlanes.list + "=? and " + DBPlanes.objectId + "=? and " + DBPlanes.objectType + "=?",
                    new String[]{String.valueOf(guId), name, String.valueOf(object.getId()), object.getType()});
        }
    }
}
