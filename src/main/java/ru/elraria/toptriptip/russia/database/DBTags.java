/*
 * Persists tags per guide in two tables. Tags holds one row per tag id and guide id, with the
 * icons list and localizations map stored as Gson JSON text, and TagsInnerType holds one row per
 * type a tag belongs to. update rewrites a tag's type rows before it replaces the tag row, and the
 * delete methods remove tag rows together with their type rows. Reads go through fromCursor, which
 * decodes the JSON columns but does not load types.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;

public class DBTags {
	public static final String table = "Tags";
	public static final String id = "id";
	public static final String guideId = "guideId";
	public static final String parentId = "parentId";
	public static final String name = "name";
	public static final String modified = "modified";
	public static final String avd = "avd";
	public static final String inParentOrder = "inParentOrder";
	public static final String icons = "icons";
	public static final String localizations = "localizations";

	public static final String create = "create table if not exists "
			+ table
			+ " ("
			+ id + " integer,"
			+ guideId + " integer,"
			+ parentId + " integer,"
			+ name + " text,"
			+ modified + " integer,"
			+ avd + " integer,"
			+ inParentOrder + " integer,"
			+ icons + " text,"
			+ localizations + " test,"
			+ "primary key (" + id + ", " + guideId + "))";
	
	/**
	 * The order here fixes the column positions fromCursor reads, so adding or moving a column
	 * means changing both.
	 */
	public static final String[] colums = new String[] {
		id, guideId, parentId, name, modified, avd, inParentOrder, icons, localizations};

	/**
	 * The types argument is passed as null, and neither getTags nor getTag reads TagsInnerType to
	 * fill it. The icons text is decoded as an ArrayList of Tag.Icon and the localizations text as
	 * a HashMap of strings.
	 */
	public static Tag fromCursor(Database dbHelper, Cursor cur) {
		return new Tag(cur.getInt(0), cur.getInt(1), cur.getInt(2), cur.getString(3), 
				cur.getLong(4), cur.getLong(5), cur.getInt(6), null, 
				dbHelper.fromGson(cur.getString(7), new TypeToken<ArrayList<Tag.Icon>>(){}.getType()),
				dbHelper.fromGson(cur.getString(8), new TypeToken<HashMap<String, String>>(){}.getType()));
	}

    /**
     * Returns every tag of the guide in the order the query yields them, or an empty list when the
     * guide has none.
     */
    public static ArrayList<Tag> getTags(Database dbHelper, int guideId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(DBTags.table, DBTags.colums, DBTags.guideId
                + "=?", new String[]{"" + guideId}, null, null,
                null);
        ArrayList<Tag> arr = new ArrayList<Tag>();
        while (cursor.moveToNext()) {
            arr.add(DBTags.fromCursor(dbHelper, cursor));
        }
        cursor.close();
        return arr;
    }

    /**
     * Limited to one row since id and guideId form the key; returns null when the tag is absent.
     */
    public static Tag getTag(Database dbHelper, int id, int guideId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(DBTags.table, DBTags.colums,
                DBTags.id + "=? and " + DBTags.guideId + "=?",
                new String[]{"" + id, "" + guideId}, null, null, null, "1");
        Tag tag = null;
        if (cursor.moveToNext()) {
            tag = DBTags.fromCursor(dbHelper, cursor);
        }
        cursor.close();
        return tag;
    }

    public static void delete(Database dbHelper, GuideData guide) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DBTags.table, DBTags.guideId + "=?",
                new String[]{"" + guide.getId()});
        DBTags.DBType.delete(dbHelper, guide.getId());
    }

    /**
     * Removes one tag and only that tag's type rows; other tags of the guide keep theirs.
     */
    public static void delete(Database dbHelper, GuideData guide, int tagId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(DBTags.table,
                DBTags.id + "=? and " + DBTags.guideId + "=?",
                new String[]{"" + tagId, "" + guide.getId()});
        DBType.delete(dbHelper, guide.getId(), tagId);
    }

    /**
     * The type rows have no key, so all of this tag's rows are deleted first; inserting without
     * that would add a duplicate set on each save. The type rows use the guideId argument while
     * the tag row uses tag.getGuideId(), so both tables refer to the same guide only when the
     * caller passes the tag's own guide id.
     */
    public static void update(Database dbHelper, int guideId, Tag tag) {
        DBTags.DBType.delete(dbHelper, guideId, tag.getId());
        for (Tag.Type type : tag.getTypes()) {
            DBTags.DBType.update(dbHelper, guideId, tag.getId(), type);
        }

        ContentValues values = new ContentValues();
        values.put(DBTags.id, tag.getId());
        values.put(DBTags.guideId, tag.getGuideId());
        values.put(DBTags.parentId, tag.getParentId());
        values.put(DBTags.name, tag.getName());
        values.put(DBTags.modified, tag.getModified());
        values.put(DBTags.avd, tag.getAvd());
        values.put(DBTags.inParentOrder, tag.getInParentOrder());
        values.put(DBTags.icons, dbHelper.toGson(tag.getIcons()));
        values.put(DBTags.localizations, dbHelper.toGson(tag.getLocalizations()));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insertWithOnConflict(DBTags.table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }	

	
	/**
	 * Link rows from a tag to a type id, with the tag's position in that type; the table has no
	 * primary key.
	 */
	public static class DBType{
		public static final String table = "TagsInnerType";
		public static final String typeId = "typeId";
		public static final String inTypeOrder = "inTypeOrder";
		public static final String tagId = "tagId";
		public static final String guideId = "guideId";		
		public static final String create = "create table if not exists "
				+ table + " ("
				+ typeId + " integer,"
				+ inTypeOrder + " integer,"
				+ tagId + " integer,"
				+ guideId + " integer)";
		public static void update(Database dbHelper, int guideId, int tagId,  Tag.Type type) {
			ContentValues values = new ContentValues();
			values.put(typeId, type.getTypeId());
			values.put(inTypeOrder, type.getInTypeOrder());
			values.put(DBTags.DBType.tagId, tagId);
			values.put(DBTags.DBType.guideId, guideId);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Plain insert with no conflict handling: repeated calls for the same tag and type add
			// more rows, which DBTags.update avoids by deleting first.
			db.insert(table, null, values);
		}
		/**
		 * Removes the links of all tags in the guide.
		 */
		public static void delete(Database dbHelper, int guideId) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(table, DBType.guideId + "=?", new String[]{""+guideId});
		}
		/**
		 * Arguments go guide first, then tag, matching the calls in DBTags.
		 */
		public static void delete(Database dbHelper, int id_guide, int id_tag) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(table, guideId + "=? and " + tagId + "=?", new String[]{""+id_guide, ""+id_tag});
		}

	}


}
