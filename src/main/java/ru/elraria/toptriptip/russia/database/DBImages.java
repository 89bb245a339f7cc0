/*
 * Maps image rows between the SQLite table "Images" and Image objects. Rows are keyed jointly by
 * image id and guide id, so the same image id can appear once in each of several guides. The
 * content field, a map from String keys to lists of ContentItem, is kept as JSON through db.toGson
 * and db.fromGson. getImage reads one image through fromCursor, update inserts or overwrites it,
 * and the delete methods clear one image or all images of a guide.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import ru.elraria.toptriptip.russia.data.gudedata.ContentItem;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.Image;

public class DBImages {
	public static final String table = "Images";
	public static final String id = "id";
	public static final String guideId = "guideId";
	public static final String filename = "filename";
	public static final String ownerId = "ownerId";
	public static final String entityType = "entityType";
	public static final String w = "w";
	public static final String h = "h";
	public static final String size = "size";
	public static final String modified = "modified";
	public static final String inOwnerOrder = "inOwnerOrder";
	public static final String owner = "owner";
	public static final String variantWidth = "variantWidth";
	public static final String variantHeight = "variantHeight";
	public static final String variantSize = "variantSize";
	public static final String variantPath = "variantPath";
	public static final String filePath = "filePath";
	public static final String content = "content";
	
	/**
	 * The composite primary key (id, guideId) is what CONFLICT_REPLACE in update acts on. Writing
	 * an image whose pair already exists replaces the old row instead of adding a second one.
	 */
	public static final String create = "create table if not exists "+ table +" ("+
			id +" integer"+
			","+ guideId +" integer"+
			","+ filename +" text"+
			","+ ownerId +" integer"+
			","+ entityType +" integer"+
			","+ w +" integer"+
			","+ h +" integer"+
			","+ size +" integer"+
			","+ modified +" integer"+
			","+ inOwnerOrder +" integer"+
			","+ owner +" text"+
			","+ variantWidth +" integer"+
			","+ variantHeight +" integer"+
			","+ variantSize +" integer"+
			","+ variantPath +" text"+
			","+ filePath +" text"+
			","+ content +" text"+
			", primary key ("+ id +", "+ guideId +"))";
	
	/**
	 * fromCursor reads by position, so this array must keep its order. A new column has to be
	 * added at the matching index both here and in fromCursor.
	 */
	public static final String[] colums = new String[] {
			id,
			guideId,
			filename,
			ownerId,
			entityType,
			w,
			h,
			size,
			modified,
			inOwnerOrder,
			owner,
			variantWidth,
			variantHeight,
			variantSize,
			variantPath,
			filePath,
			content
	};
	
	/**
	 * The getter types follow the Image constructor. ownerId, entityType, size, modified,
	 * inOwnerOrder and variantSize are read as long, and w, h, variantWidth and variantHeight as
	 * int. Index 16 is decoded through a TypeToken into HashMap<String, ArrayList<ContentItem>>. A
	 * cursor from a query with a different column list would feed values into the wrong fields.
	 */
	public static Image fromCursor(Database db, Cursor c) {
		// columns are read by position, in the order of colums
		return new Image(
				c.getInt(0),
				c.getInt(1),
				c.getString(2),
				c.getLong(3),
				c.getLong(4),
				c.getInt(5),
				c.getInt(6),
				c.getLong(7),
				c.getLong(8),
				c.getLong(9),
				c.getString(10),
				c.getInt(11),
				c.getInt(12),
				c.getLong(13),
				c.getString(14),
				c.getString(15),
				db.fromGson(c.getString(16), new TypeToken<HashMap<String, ArrayList<ContentItem>>>(){}.getType())
				);
	}

	/**
	 * Returns null if no row has this image id and guide id. The key makes that pair unique, so
	 * the sort by inOwnerOrder and the "1" limit do not change which row comes back.
	 */
	public static Image getImage(Database db, int imageId, int guideId) {
		Image image = null;
		
		Cursor c = db.getReadableDatabase().query(
				table, 
				colums, 
				id +"=? and "+ DBImages.guideId +"=?",
				new String[] {imageId + "", guideId + ""}, 
				null, 
				null, 
				inOwnerOrder,
				"1");
		
		while(c.moveToNext()) {
			image = fromCursor(db, c);
			break;
		}
		c.close();
		
		return image;
	}
	
	public static void delete(Database db, GuideData guideData) {
		db.getWritableDatabase().delete(table, guideId +"=?", new String[] {guideData.getId() +""});
	}
	
	/**
	 * Removes only this image's row in the guide. Its frames are kept in DBFrames and are cleared
	 * through DBFrames.delete, not here.
	 */
	public static void delete(Database db, GuideData guideData, int imageId) {
		db.getWritableDatabase().delete(table, id +"=? and "+ guideId +"=?", new String[] {imageId + "", guideData.getId() +""});
	}
	
	/**
	 * The whole row is rewritten, so every column takes the Image's current value, including a
	 * content map serialized anew.
	 */
	public static void update(Database db, Image image) {
		ContentValues cv = new ContentValues();
		cv.put(id, image.getId());
		cv.put(guideId, image.getGuideId());
		cv.put(filename, image.getFilename());
		cv.put(ownerId, image.getOwnerId());
		cv.put(entityType, image.getEntityType());
		cv.put(w, image.getW());
		cv.put(h, image.getH());
		cv.put(size, image.getSize());
		cv.put(modified, image.getModified());
		cv.put(inOwnerOrder, image.getInOwnerOrder());
		cv.put(owner, image.getOwner());
		cv.put(variantWidth, image.getVariantWidth());
		cv.put(variantHeight, image.getVariantHeight());
		cv.put(variantSize, image.getVariantSize());
		cv.put(variantPath, image.getVariantPath());
		cv.put(filePath, image.getFilePath());
		cv.put(content, db.toGson(image.getContent()));
		
		db.getWritableDatabase().insertWithOnConflict(
				table, 
				null, 
				cv, 
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
