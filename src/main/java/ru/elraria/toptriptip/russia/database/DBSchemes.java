/*
 * Keeps one JSON array per guide and scheme type as text in a table without a key. update deletes
 * the row for the guide and type before inserting, so each pair holds at most one row, and get
 * reads that row back as a JSONArray. delete drops every scheme row of one guide.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.Scheme;

public class DBSchemes {

	public static final String table = "GuideSchemes";
	public static final String guideId = "guideId";
	public static final String type = "type";
	public static final String value = "value";
	
	public static final String create = "create table if not exists "
			+ table
			+ " ("
			+ guideId + " integer,"
			+ type + " text,"
			+ value + " text)";	
	
	private static String[] columnValue = new String[] {value};
	/**
	 * Returns null when no row matches, because the empty json string makes the JSONArray
	 * constructor throw. It also returns null when the stored text is not a JSON array, so callers
	 * must check for null.
	 */
	public static JSONArray get(Database dbHelper, int guideId, String typeStr) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query(table, columnValue,
				DBSchemes.guideId + "=? and "+DBSchemes.type+"=?",
				new String[] { "" + guideId, typeStr }, null, null, null, "1");
		String json = "";
		if (cur.moveToNext()){
			json = cur.getString(0);
		}
		cur.close();
		JSONArray jarr = null;
		try {
			jarr = new JSONArray(json);
		} catch (Exception e) {
		}
		return jarr;
	}
	
	public static void delete(Database dbHelper, GuideData guide) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(table, guideId + "=?", new String[] { ""+guide.getId() });		
	}
	
	public static void update(Database dbHelper, Scheme scheme) {
		ContentValues values = new ContentValues();
		values.put(guideId, scheme.guideId);
		values.put(type, scheme.type);
		values.put(value, scheme.data.toString());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The table has no key, so the old row of this guide and type goes first.
		db.delete(table, guideId + "=? and " + type + "=?", new String[] { "" + scheme.guideId, scheme.type });
		db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	
}
