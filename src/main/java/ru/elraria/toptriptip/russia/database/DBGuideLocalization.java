package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.elraria.toptriptip.russia.data.gudedata.GuideData;

public class DBGuideLocalization {
	public static final String table = "GuideLocalization";
	public static final String guideId = "guideId";
	public static final String locale = "locale";
	public static final String name = "name";
	public static final String value = "value";
	
	public static final String create = "create table if not exists "+ table +" ("+
			guideId +" integer"+
			","+ locale +" text"+
			","+ name +" text"+
			","+ value +" text)"; 
	
	/**
	 * Shared projection with the single value column, so get reads it at index 0.
	 */
	private static String[] columnValue = new String[] {value};
	/**
	 * Returns "" instead of null when no row matches the guide, locale and name, and only the
	 * first matching row is read.
	 */
	public static String get(Database db, int guideId, String locale, String name) {
		Cursor c = db.getReadableDatabase().query(table, columnValue, "guideId=? and locale=? and name=?", new String[] {"" + guideId, locale, name}, null, null, null, "1");
		String value = "";
		while(c.moveToNext()) {
			value = c.getString(0);
			break;
		}
		c.close();
		return value;
	}
	
	/**
	 * Removes all localized strings of the guide. DBGuidesData.delete calls this.
	 */
	public static void delete(Database db, GuideData guideData) {
		db.getWritableDatabase().delete(table, guideId +"=?", new String[] {guideData.getId() +""});
	}
	
	public static void update(Database db, int guideId, String locale, String name, String value) {
		ContentValues cv = new ContentValues();
		cv.put(DBGuideLocalization.guideId, guideId);
		cv.put(DBGuideLocalization.locale, locale);
		cv.put(DBGuideLocalization.name, name);
		cv.put(DBGuideLocalization.value, value);
		
		// The table has no key, so the old row of this guide, locale and name goes first.
		db.getWritableDatabase().delete(table, "guideId=? and locale=? and name=?", new String[] {"" + guideId, locale, name});
		db.getWritableDatabase().insertWithOnConflict(
				table, 
				null, 
				cv, 
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
