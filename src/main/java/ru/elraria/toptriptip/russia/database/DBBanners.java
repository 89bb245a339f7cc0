/*
 * Stores Banner records in the SQLite table "Banners" and reads them back, with each row keyed by
 * the pair of banner id and guide id. fromCursor turns a cursor row into a Banner by column
 * position, following the order of colums. getBanners returns every banner of a guide and
 * getBanner one banner by its key. update writes a whole record with insert-or-replace, and the
 * delete methods clear a guide's banners or a single one. The content field is a map from strings
 * to ContentItem lists, kept as JSON text through the Database wrapper's toGson and fromGson.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import ru.elraria.toptriptip.russia.data.gudedata.Banner;
import ru.elraria.toptriptip.russia.data.gudedata.ContentItem;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;

public class DBBanners {
    //columns
    public static final String id = "id";
    public static final String guideId = "guideId";
    public static final String defaultName = "defaultName";
    public static final String locale = "locale";
    public static final String size = "size";
    public static final String interAppUrl = "interAppUrl";
    public static final String w = "w";
    public static final String h = "h";
    public static final String filePath = "filePath";
    public static final String modified = "modified";
    public static final String content = "content";

    //table
    public static final String table = "Banners";
    /**
     * The primary key on (id, guideId) allows one row per banner id within each guide. update
     * relies on this key to replace an existing row rather than duplicate it.
     */
    public static final String create = "create table if not exists " + table + " (" +
            id + " integer," +
            guideId + " integer," +
            defaultName + " text," +
            locale + " text," +
            size + " integer," +
            interAppUrl + " text," +
            w + " integer," +
            h + " integer," +
            filePath + " text," +
            modified + " integer," +
            content + " text," +
            "primary key (" + id + ", " + guideId  + ")" +
            ")";
    /**
     * These indices are what fromCursor reads: 5 is interAppUrl, 6 and 7 are w and h, and 10 is
     * the JSON content. The array and fromCursor must change together.
     */
    public static final String[] colums = {
            id, guideId, defaultName, locale, size, interAppUrl, w, h, filePath, modified, content
    };

    /**
     * The cursor must be built with colums as its projection because every value is read by
     * position. Width and height at positions 6 and 7 are read as int, while size and modified are
     * read as long.
     */
    public static Banner fromCursor(Database db, Cursor cursor) {
        return new Banner(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getLong(4),
                cursor.getString(5),
                cursor.getInt(6),
                cursor.getInt(7),
                cursor.getString(8),
                cursor.getLong(9),
                db.<HashMap<String, ArrayList<ContentItem>>>fromGson(cursor.getString(10), new TypeToken<HashMap<String, ArrayList<ContentItem>>>() {}.getType())
        );
    }

    /**
     * The query has no orderBy, so the list comes back in whatever order SQLite returns the rows.
     * A guide with no banners gives an empty list, not null.
     */
    public static ArrayList<Banner> getBanners(Database database, int guideId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.query(table, colums, DBBanners.guideId + "=?", new String[]{guideId + ""}, null, null, null);
        ArrayList<Banner> result = new ArrayList<>();
        while (c.moveToNext()) {
            result.add(fromCursor(database, c));
        }
        c.close();
        return result;
    }

    /**
     * The lookup is on both key columns with a limit of "1", so at most one row is read. The
     * method returns null when the banner is absent.
     */
    public static Banner getBanner(Database database, int id, int guideId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query(
                table,
                colums,
                DBBanners.id + "=? and " + DBBanners.guideId + "=?",
                new String[]{id + "", guideId + ""},
                null,
                null,
                null,
                "1"
        );

        Banner result = null;

        while (cursor.moveToNext()) {
            result = fromCursor(database, cursor);
        }

        // The cursor is closed only after the loop, because fromCursor has already copied the row
        // into the Banner.
        cursor.close();

        return result;
    }

    /**
     * Deletes all of this guide's banners, matching on guideId only.
     */
    public static void delete(Database database, GuideData guide) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete(table, guideId + "=?", new String[]{guide.getId() + ""});
    }

    /**
     * dbBannerId is bound together with the guide's id, so a banner with the same id in another
     * guide survives.
     */
    public static void delete(Database database, GuideData guide, int dbBannerId) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete(table, id + "=? and " + guideId + "=?", new String[]{dbBannerId + "", guide.getId() + ""});
    }

    /**
     * All eleven columns are set because CONFLICT_REPLACE removes the old row with the same (id,
     * guideId) and inserts this one whole. An omitted column would become null in the new row
     * instead of keeping its old value.
     */
    public static void update(Database database, Banner banner) {
        ContentValues cv = new ContentValues();

        cv.put(id, banner.getId());
        cv.put(guideId, banner.getGuideId());
        cv.put(defaultName, banner.getDefaultName());
        cv.put(locale, banner.getLocale());
        cv.put(size, banner.getSize());
        cv.put(interAppUrl, banner.getInterAppUrl());
        cv.put(w, banner.getW());
        cv.put(h, banner.getH());
        cv.put(filePath, banner.getFilePath());
        cv.put(modified, banner.getModified());
        // The content map is serialized to text here and parsed back in fromCursor from column 10.
        cv.put(content, database.toGson(banner.getContent()));

        SQLiteDatabase db = database.getWritableDatabase();
        db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
