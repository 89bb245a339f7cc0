/*
 * Maps frame rows between the SQLite table "Frames" and Frame objects, where a row is found by
 * image id, guide id and aspect. Every method takes a Database that supplies the readable or
 * writable SQLiteDatabase. getFrame reads one row through fromCursor, update replaces the row for
 * its image, guide and aspect, and the two delete methods clear all frames of a guide or all
 * frames of one image in it.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.elraria.toptriptip.russia.data.gudedata.Frame;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;

public class DBFrames {
	public static final String table = "Frames";
	public static final String imageId = "imageId";
	public static final String guideId = "guideId";
	public static final String clipPath = "clipPath";
	public static final String defaultClipPath = "defaultClipPath";
	public static final String thumbId = "thumbId";
	
	/**
	 * The table has no primary key or unique constraint, so SQLite does not stop two rows with the
	 * same image, guide and aspect.
	 */
	public static final String create = "create table if not exists "+ table +" ("+
			imageId +" integer"+
			","+ guideId +" integer"+
			","+ clipPath +" text"+
			","+ defaultClipPath +" text"+
			","+ thumbId +" integer)"; 
	
	/**
	 * Columns are looked up by name, so the column list of the query may be in any order. The
	 * stored thumbId integer is turned back into an aspect by Frame.Aspect.fromValue, the reverse
	 * of the getValue used when writing.
	 */
	public static Frame fromCursor(Database db, Cursor c) {

		return new Frame(
				c.getInt(c.getColumnIndex(imageId)),
				c.getString(c.getColumnIndex(clipPath)),
				c.getString(c.getColumnIndex(defaultClipPath)),
				Frame.Aspect.fromValue(c.getInt(c.getColumnIndex(thumbId))));
	}

	/**
	 * Returns null when no row matches. The "1" limit and the break mean only the first matching
	 * row is read. The aspect is matched by its integer value against thumbId, so aspect must not
	 * be null.
	 */
	public static Frame getFrame(Database db, int imageId, int guideId, Frame.Aspect aspect) {
		Frame frame = null;
		Cursor c = db.getReadableDatabase().query(
				table, 
				null, 
				DBFrames.imageId +"=? and "+ DBFrames.guideId +"=? and "+ thumbId +"=?",
				new String[] {""+ imageId, ""+ guideId, aspect.getValue() +""}, 
				null, 
				null, 
				null,
				"1");
		
		while(c.moveToNext()) {
			frame = fromCursor(db, c);
			break;
		}
		c.close();
		
		return frame;
	}
	
	public static void delete(Database db, GuideData guideData) {
		db.getWritableDatabase().delete(table, guideId +"=?", new String[] {guideData.getId() +""});
	}
	
	/**
	 * Removes every aspect of one image in the guide, since thumbId is not part of the condition.
	 */
	public static void delete(Database db, GuideData guideData, int imageId) {
		db.getWritableDatabase().delete(table, DBFrames.imageId +"=? and "+ guideId +"=?", new String[] {imageId + "", guideData.getId() +""});
	}

	public static void update(Database db, Frame frame) {
		ContentValues cv = new ContentValues();
		cv.put(imageId, frame.getImageId());
		cv.put(guideId, frame.getGuideId());
		cv.put(clipPath, frame.getClipPath());
		cv.put(defaultClipPath, frame.getDefaultClipPath());
		cv.put(thumbId, frame.getThumbId().getValue());

		// The table has no key, so the old row of this image, guide and aspect goes first.
		db.getWritableDatabase().delete(table, imageId +"=? and "+ guideId +"=? and "+ thumbId +"=?",
				new String[] {frame.getImageId() +"", frame.getGuideId() +"", frame.getThumbId().getValue() +""});
		// CONFLICT_REPLACE has no key to act on in this table, so it works as a plain insert, and
		// the delete above is what does the replacing.
		db.getWritableDatabase().insertWithOnConflict(
				table, 
				null, 
				cv, 
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
