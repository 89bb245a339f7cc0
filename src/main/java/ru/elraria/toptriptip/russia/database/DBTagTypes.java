/*
 * Saves TagType records in a table keyed by type id and guide id, and builds them back from cursor
 * rows. update inserts a new row or replaces the one with the same key, and delete clears every
 * type of one guide.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.TagType;

public class DBTagTypes {
		
	public static final String table = "TagTypes";
	public static final String id = "id";
	public static final String guideId = "guideId";
	public static final String type = "type";
	public static final String desc = "desc";

	public static final String create = "create table if not exists " 
			+ table + " (" 
			+ id + " integer,"
			+ guideId + " integer,"
			+ type + " text,"
			+ desc + " text,"
				+ "primary key ("+id+", "+guideId+"))";

	/**
	 * fromCursor reads columns by position, so queries must pass this array to keep id, guideId,
	 * type and desc in this order.
	 */
	public static final String[] colums = new String[] {id, guideId, type, desc};
	
	
	public static TagType fromCursor(Cursor cur){		
		return new TagType(cur.getInt(0), cur.getString(1), cur.getString(2));
	}
	
    public static void delete(Database dbHelper, GuideData guide) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, DBTagTypes.guideId + "=?",
                new String[]{"" + guide.getId()});
    }

    public static void update(Database dbHelper, TagType tagType) {
        ContentValues values = new ContentValues();
        values.put(DBTagTypes.id, tagType.getId());
        values.put(DBTagTypes.guideId, tagType.getGuideId());
        values.put(DBTagTypes.type, tagType.getType());
        values.put(DBTagTypes.desc, tagType.getDesc());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With the primary key on id and guideId, saving a type again replaces its row instead of
        // adding a second one.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

}
