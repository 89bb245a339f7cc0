/*
 * Keeps the list of guides in the SQLite table "Guides", keyed by guide id. It turns rows into
 * Guide objects and back, storing maps and nested objects as JSON through db.fromGson and
 * db.toGson. Reads return every guide sorted by the ordering column, a single guide, the download
 * flag or counts. update(Context, Database, List) compares a fresh list against the stored rows
 * and deletes guides no longer listed, along with their data rows and files. It then carries over
 * local download state and writes each guide through update(Database, Guide).
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.elraria.toptriptip.russia.data.Guide;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.utils.Utils;

public class DBGuides {
	public static final String table = "Guides";
	public static final String id = "id";
	/**
	 * Stored as "ordering" because ORDER is an SQL keyword, so a bare column of that name would
	 * break the create statement and the sort in getGuides.
	 */
	public static final String order = "ordering";
	public static final String defaultname = "defaultname";
	public static final String md5 = "md5";
	public static final String published = "published";
	public static final String version = "version";
	public static final String names = "names";
	public static final String descriptions = "descriptions";
	public static final String sizes = "sizes";
	public static final String cover = "cover";
	public static final String pathtoresources = "pathtoresources";
	public static final String isdownloaded = "isdownloaded";
	public static final String updatesize = "updatesize";
	public static final String dataversion = "dataversion";
	
	public static final String create = "create table if not exists "+ table +" ("+
			id +" integer primary key"+
			","+ order +" integer"+
			","+ defaultname +" text"+
			","+ md5 +" text"+
			","+ published +" integer"+
			","+ version +" integer"+
			","+ names +" text"+
			","+ descriptions +" text"+
			","+ sizes +" text"+
			","+ cover +" text"+
			","+ pathtoresources +" text"+
			","+ isdownloaded +" integer"+
			","+ updatesize +" integer"+
			","+ dataversion +" integer)";

	/**
	 * The columns fetched by the queries here. fromCursor looks each one up by name, so their
	 * order may change, but every column it reads must stay listed.
	 */
	public static final String[] colums = new String[] {
			id,
			order,
			defaultname,
			md5,
			published,
			version,
			names,
			descriptions,
			sizes,
			cover,
			pathtoresources,
			isdownloaded,
			updatesize,
			dataversion
	};
	
	/**
	 * Boolean fields are stored as 0 or 1 and read back as true for any value above zero. The
	 * anonymous TypeToken subclasses keep the generic type, so Gson builds HashMap<String, String>
	 * for names and descriptions rather than a raw map.
	 */
	public static Guide fromCursor(Database db, Cursor c) {
		return new Guide(
				c.getInt(c.getColumnIndex(id)),
				c.getInt(c.getColumnIndex(order)),
				c.getString(c.getColumnIndex(defaultname)),
				c.getString(c.getColumnIndex(md5)),
				c.getInt(c.getColumnIndex(published)) > 0 ? true : false,
				c.getLong(c.getColumnIndex(version)),
				db.fromGson(c.getString(c.getColumnIndex(names)), new TypeToken<HashMap<String, String>>(){}.getType()),
				db.fromGson(c.getString(c.getColumnIndex(descriptions)), new TypeToken<HashMap<String, String>>(){}.getType()),
				db.fromGson(c.getString(c.getColumnIndex(sizes)), Guide.Sizes.class),
				db.fromGson(c.getString(c.getColumnIndex(cover)), Guide.Cover.class),
				c.getString(c.getColumnIndex(pathtoresources)),
				c.getInt(c.getColumnIndex(isdownloaded)) > 0 ? true : false,
				c.getInt(c.getColumnIndex(updatesize)),
				c.getInt(c.getColumnIndex(dataversion)));
	}

	/**
	 * Returns all rows sorted ascending by the ordering column, or an empty list when the table is
	 * empty.
	 */
	public static ArrayList<Guide> getGuides(Database db) {
		Cursor c = db.getReadableDatabase().query(
				table, 
				colums, 
				null, 
				null, 
				null, 
				null, 
				DBGuides.order);
		ArrayList<Guide> guides = new ArrayList<Guide>();
		while(c.moveToNext()) {
			guides.add(fromCursor(db, c));
		}
		c.close();
		
		return guides;
	}
	
	/**
	 * Returns null when no guide has this id. The id is the primary key, so at most one row
	 * matches.
	 */
	public static Guide getGuide(Database db, int itemId) {
		Guide guide = null;
		Cursor c = db.getReadableDatabase().query(
				table, 
				colums, 
				id +"=?",
				new String[] {""+ itemId},
				null, 
				null, 
				null,
				"1");
		while(c.moveToNext()) {
			guide = fromCursor(db, c);
			break;
		}
		c.close();
		
		return guide;
	}
	
	/**
	 * Returns false both when the guide is not downloaded and when no row has this id.
	 */
	public static boolean isGuideDownloaded(Database db, int itemId) {
		boolean isdownloaded = false;
		Cursor c = db.getReadableDatabase().query(table, new String[] {DBGuides.isdownloaded}, id +"=?", new String[] {""+ itemId}, null, null, null, "1");
		while(c.moveToNext()) {
			if(c.getInt(0) > 0) {
				isdownloaded = true;
			}
			break;
		}
		c.close();
		
		return isdownloaded;
	}
	
	public static int getGuidesCount(Database db) {
		int count = 0;
		Cursor c = db.getReadableDatabase().rawQuery("select count(*) from "+ table, null);
		while(c.moveToNext()) {
			count = c.getInt(0);
			break;
		}
		c.close();
		
		return count;
	}
	
	/**
	 * Counts downloaded guides whose version differs from their dataversion. Example: a row with
	 * version 5, dataversion 4 and isdownloaded 1 counts. The same row with isdownloaded 0, or
	 * with dataversion 5, does not count.
	 */
	public static int getUpdateGuidesCount(Database db) {
		int count = 0;
		Cursor c = db.getReadableDatabase().rawQuery("select count(*) from "+ table +" where "+ version +"<>"+ dataversion +" and "+ isdownloaded +"=1", null);
		while(c.moveToNext()) {
			count = c.getInt(0);
			break;
		}
		c.close();
		
		return count;
	}
	
	/**
	 * Merges the incoming list into the local table. Local guides missing from the list are
	 * deleted along with their files. Matching incoming guides take over the local download flag
	 * and update size, and every incoming guide is then written.
	 */
	public static void update(Context context, Database db, List<Guide> guides) {
		// Collects local guides that have no match by id in the incoming list. They are deleted
		// only after the scan.
		ArrayList<Guide> removing = new ArrayList<Guide>();
		for (Guide localGude : getGuides(db)) {
			boolean haveNew = false;
			for (Guide item : guides) {
				if(localGude.getId() == item.getId()) {
					// The local data version is kept only when a GuidesData row exists for the
					// guide; otherwise the incoming value stands. Example: local dataversion 3 is
					// cached, and the incoming guide has version 4. The written row then has
					// version 4 and dataversion 3, so getUpdateGuidesCount counts it if it is
					// downloaded.
					if(DBGuidesData.cached(db, localGude.getId())) {
						item.setDataVersion(localGude.getDataVersion());
					}
					// The download flag and update size are copied from the local row whether or
					// not the data is cached.
					item.setIsDownloaded(localGude.isDownloaded());
					item.setUpdateSize(localGude.getUpdateSize());
					haveNew = true;
					break;
				}
			}
			
			if(!haveNew)
				removing.add(localGude);
		}
		
		// Each removed guide loses its Guides row, its GuidesData row and its rows in every
		// per-guide table through delete, and then its files directory through Utils.remove.
		for (Guide guide : removing) {
			delete(db, guide);
			Utils.remove(Settings.getGuideFiesDir(context, guide));
		}

		// Every incoming guide is written, including guides new to the table, which keep the flags
		// they arrived with.
		for (Guide guide : guides) {
			update(db, guide);
		}
		
		removing.clear();
	}
	
	/**
	 * The new GuideData carries only the id, which is all DBGuidesData.delete and the per-table
	 * deletes read from it.
	 */
	public static void delete(Database db, Guide guide) {
		db.getWritableDatabase().delete(table, id +"=?", new String[] {guide.getId() +""});
		DBGuidesData.delete(db, new GuideData(guide.getId()));
	}
	
	/**
	 * CONFLICT_REPLACE on the primary key id makes this an insert for a new guide and a full
	 * overwrite of an existing one. Every column takes the Guide's current value, and nothing from
	 * the old row is kept.
	 */
	public static void update(Database db, Guide guide) {
		ContentValues cv = new ContentValues();
		cv.put(id, guide.getId());
		cv.put(order, guide.getOrder());
		cv.put(defaultname, guide.getDefaultName());
		cv.put(md5, guide.getMd5());
		cv.put(published, guide.isPublished() ? 1 : 0);
		cv.put(version, guide.getVersion());
		cv.put(names, db.toGson(guide.getNames()));
		cv.put(descriptions, db.toGson(guide.getDescriptions()));
		cv.put(sizes, db.toGson(guide.getSizes()));
		cv.put(cover, db.toGson(guide.getCover()));
		cv.put(pathtoresources, guide.getPathToResources());
		cv.put(isdownloaded, guide.isDownloaded() ? 1 : 0);
		cv.put(updatesize, guide.getUpdateSize());
		cv.put(dataversion, guide.getDataVersion());
		
		db.getWritableDatabase().insertWithOnConflict(
				table, 
				null, 
				cv, 
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
