/*
 * Stores Audio records in the SQLite table "Audios" and reads them back, with each row keyed by
 * the pair of audio id and guide id. The create statement defines the schema, and colums gives the
 * column order that fromCursor reads by position, so these two must stay in step. getAudio looks
 * up one row by its key, update writes a whole record as an insert-or-replace, and the two delete
 * methods remove either every audio of a guide or a single one. The content map is kept as JSON
 * text: database.toGson writes it, and fromGson reads it back with a Gson TypeToken.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import ru.elraria.toptriptip.russia.data.gudedata.Audio;
import ru.elraria.toptriptip.russia.data.gudedata.ContentItem;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;

public class DBAudios {
    //columns
    public static final String id = "id";
    public static final String guideId = "guideId";
    public static final String filePath = "filePath";
    public static final String defaultName = "defaultName";
    public static final String size = "size";
    public static final String length = "length";
    public static final String tierId = "tierId";
    public static final String langId = "langId";
    public static final String locale = "locale";
    public static final String modified = "modified";
    public static final String content = "content";

    public static final String table = "Audios";
    /**
     * The composite primary key lets the same audio id exist once per guide. It is also the
     * conflict that update's CONFLICT_REPLACE resolves, so a second update with the same id and
     * guideId overwrites the first row instead of adding a new one.
     */
    public static final String create = "create table if not exists " + table + " (" +
            id + " integer," +
            guideId + " integer," +
            filePath + " text," +
            defaultName + " text," +
            size + " integer," +
            length + " integer," +
            tierId + " integer," +
            langId + " integer," +
            locale + " text," +
            modified + " integer," +
            content + " text," +
            "primary key (" + id + ", " + guideId  + ")" +
            ")";
    /**
     * fromCursor reads by index, so this order fixes the meaning of each index: 0 is id, 4 is size
     * and 10 is content. Reordering this array without changing fromCursor would hand values to
     * the wrong Audio constructor arguments.
     */
    public static final String[] colums = {
            id, guideId, filePath, defaultName, size, length, tierId, langId, locale, modified, content
    };


    /**
     * The cursor must come from a query that uses colums as its projection. Numeric columns other
     * than the two ids are read as long, and column 10 is turned back from JSON into a map from
     * string keys to ContentItem lists.
     */
    public static Audio fromCursor(Database db, Cursor cursor) {
        return new Audio(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getLong(4),
                cursor.getLong(5),
                cursor.getLong(6),
                cursor.getLong(7),
                cursor.getString(8),
                cursor.getLong(9),
                db.<HashMap<String, ArrayList<ContentItem>>>fromGson(cursor.getString(10), new TypeToken<HashMap<String, ArrayList<ContentItem>>>() {}.getType())
        );
    }

    /**
     * The where clause binds id and guideId as strings, and the limit is "1". The result stays
     * null when no row matches, so callers must handle a null Audio.
     */
    public static Audio getAudio(Database database, int id, int guideId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query(
                table,
                colums,
                DBAudios.id + "=? and " + DBAudios.guideId + "=?",
                new String[]{id + "", guideId + ""},
                null,
                null,
                null,
                "1"
        );

        Audio result = null;

        // With the limit of 1 this loop runs at most once; it is simply the way the one possible
        // row is read.
        while (cursor.moveToNext()) {
            result = fromCursor(database, cursor);
        }

        // The cursor is closed before returning because the Audio has already copied every value
        // it needs.
        cursor.close();

        return result;
    }

    /**
     * Removes every audio row whose guideId equals the guide's id; rows of other guides are
     * untouched.
     */
    public static void delete(Database database, GuideData guide) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete(table, guideId + "=?", new String[]{guide.getId() + ""});
    }

    public static void delete(Database database, GuideData guide, int id) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete(table, DBAudios.id + "=? and " + guideId + "=?", new String[]{id + "", guide.getId() + ""});
    }

    /**
     * Every column is put into the values, because CONFLICT_REPLACE deletes the conflicting row
     * and inserts a fresh one. Any column left out here would not keep its old value.
     */
    public static void update(Database database, Audio audio) {
        ContentValues cv = new ContentValues();
        cv.put(id, audio.getId());
        cv.put(guideId, audio.getGuideId());
        cv.put(defaultName, audio.getDefaultName());
        cv.put(locale, audio.getLocale());
        cv.put(size, audio.getSize());
        cv.put(length, audio.getLength());
        cv.put(tierId, audio.getTierId());
        cv.put(langId, audio.getLangId());
        cv.put(filePath, audio.getFilePath());
        cv.put(modified, audio.getModified());
        // The content map is stored as JSON text so that fromCursor can rebuild it from column 10.
        cv.put(content, database.toGson(audio.getContent()));

        SQLiteDatabase db = database.getWritableDatabase();
        db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
