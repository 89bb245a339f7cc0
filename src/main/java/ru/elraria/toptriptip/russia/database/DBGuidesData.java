/*
 * Stores per-guide data in the SQLite table "GuidesData", one row per guide id, with weather
 * locations and map regions held as JSON. cached tells whether a row exists, and getGuideData
 * builds a GuideData from that row and gives it the Database. update overwrites the row, and
 * delete removes it together with the guide's rows in every related content table.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.MapRegions;

public class DBGuidesData {
	public static final String table = "GuidesData";
	public static final String id = "id";
	public static final String versionSavedAt = "versionSavedAt";
	public static final String pathToResources = "pathToResources";
	public static final String weatherLocations = "weatherLocations";
	public static final String mapRegions = "mapRegions";
	
	public static final String create = "create table if not exists "+ table +" ("+
			id +" integer primary key"+
			","+ versionSavedAt +" integer"+
			","+ pathToResources +" text"+
			","+ weatherLocations +" text"+
			","+ mapRegions +" text)";

	public static final String[] colums = new String[] {
			id,
			versionSavedAt,
			pathToResources,
			weatherLocations,
			mapRegions
	};
	
	/**
	 * Reads the row count instead of moving the cursor. With the "1" limit the count is 0 or 1.
	 * DBGuides.update uses this result to decide whether to keep a guide's local data version.
	 */
	public static boolean cached(Database db, int id) {
		boolean exist = false;
		Cursor c = db.getReadableDatabase().query(
				table, 
				colums, 
				DBGuidesData.id +"=?",
				new String[] {""+ id}, 
				null, 
				null, 
				null,
				"1");
		if(c.getCount() > 0) {
			exist = true;
		}
		c.close();
		
		return exist;
	}
	
	/**
	 * Columns are read by position, so colums must keep the order id, versionSavedAt,
	 * pathToResources, weatherLocations, mapRegions. Returns null when no row has this id. Weather
	 * locations are decoded through a TypeToken as ArrayList<Long>.
	 */
	public static GuideData getGuideData(Database db, int itemId) {
		GuideData guideData = null;
		Cursor c = db.getReadableDatabase().query(
				table, 
				colums, 
				DBGuidesData.id +"=?",
				new String[] {""+ itemId}, 
				null, 
				null, 
				null,
				"1");
		while(c.moveToNext()) {
			guideData = new GuideData(
					c.getInt(0),
					c.getLong(1),
					c.getString(2),
					db.fromGson(c.getString(3), new TypeToken<ArrayList<Long>>(){}.getType()),
					db.fromGson(c.getString(4), MapRegions.class)
					);
			guideData.setDatabase(db);
			break;
		}
		c.close();
		
		return guideData;
	}
	
	/**
	 * Only guideData.getId() is read here and in each related delete, so a GuideData built from an
	 * id alone, as in DBGuides.delete, is enough. Each related table is cleared by its own guide
	 * id column.
	 */
	public static void delete(Database db, GuideData guideData) {
		db.getWritableDatabase().delete(table, id +"=?", new String[] {guideData.getId() +""});
		DBTagTypes.delete(db, guideData);
		DBTags.delete(db, guideData);
		DBBanners.delete(db, guideData);
		DBAudios.delete(db, guideData);
		DBImages.delete(db, guideData);
		DBEntities.delete(db, guideData);
		DBPlanes.delete(db, guideData);
		DBGuideLocalization.delete(db, guideData);
		DBFrames.delete(db, guideData);
	}
	
	/**
	 * CONFLICT_REPLACE on the primary key id turns a second save for the same guide into a full
	 * overwrite of its row.
	 */
	public static void update(Database db, GuideData guideData) {
		ContentValues cv = new ContentValues();
		cv.put(id, guideData.getId());
		cv.put(versionSavedAt, guideData.getVersionSavedAt());
		cv.put(pathToResources, guideData.getPathToResources());
		cv.put(weatherLocations, db.toGson(guideData.getWeatherLocations()));
		cv.put(mapRegions, db.toGson(guideData.getMapRegions()));
		
		db.getWritableDatabase().insertWithOnConflict(
				table, 
				null, 
				cv, 
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
