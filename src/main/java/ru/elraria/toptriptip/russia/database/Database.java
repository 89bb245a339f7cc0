/*
 * Opens the app's SQLite file database.db at schema version 3 and shares one Gson instance that
 * the table classes use to turn lists and maps into JSON text and back. onCreate builds every
 * table of the current schema on a fresh install, including the ones whose statements live in
 * DBTagTypes, DBTags and DBSchemes. onUpgrade adds only the pieces that files made at versions 1
 * and 2 lack.
 */
package ru.elraria.toptriptip.russia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class Database extends SQLiteOpenHelper{
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, while onCreate
	 * runs only when the file does not exist yet. Each schema change therefore needs a matching
	 * step in both methods.
	 */
	private final static int VERSION = 3;
	private final static String NAME = "database.db";
	private Gson gson;
	
	public Database(Context context) {
		super(context, NAME, null, VERSION);
		gson = new Gson();
	}
	
	public String toGson(Object obj){
		return gson.toJson(obj);
	}
	
	public <T> T fromGson(String json, Type type){
		return gson.fromJson(json, type); 
	}
	
	public <T> T fromGson(String json, Class<T> type){
		return gson.fromJson(json, type); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists Guides (id integer primary key,ordering integer,defaultname text,md5 text,published integer,version integer,names text,descriptions text,sizes text,cover text,pathtoresources text,isdownloaded integer,updatesize integer,dataversion integer)");
		db.execSQL("create table if not exists GuidesData (id integer primary key,versionSavedAt integer,pathToResources text,weatherLocations text,mapRegions text)");
		
		db.execSQL(DBTagTypes.create);
		db.execSQL(DBTags.create);
		db.execSQL(DBTags.DBType.create);

		db.execSQL("create table if not exists Banners (id integer,guideId integer,defaultName text,locale text,size integer,interAppUrl text,w integer,h integer,filePath text,modified integer,content text,primary key (id, guideId))");

		db.execSQL("create table if not exists Audios (id integer,guideId integer,filePath text,defaultName text,size integer,length integer,tierId integer,langId integer,locale text,modified integer,content text,primary key (id, guideId))");
		
		db.execSQL("create table if not exists Images (id integer,guideId integer,filename text,ownerId integer,entityType integer,w integer,h integer,size integer,modified integer,inOwnerOrder integer,owner text,variantWidth integer,variantHeight integer,variantSize integer,variantPath text,filePath text,content text,primary key (id, guideId))");
		
		db.execSQL("create table if not exists Entities (id integer,guideId integer,defaultName text,parent integer,parentObject integer,parentEvent integer,parentRoute integer,adv integer,modified integer,enabled integer,associatedObjec text,associatedEvent text,associatedRoute text,points text,images text,commonImages text,banners text,audio text,conten text,likes integer default 0,liked integer default 0,visited integer default 0,startTimestamp integer,stopTimestamp integer,length integer,type text,primary key (id, guideId,type))");
		db.execSQL("create table if not exists EntitiesInnerTag (typeId integer,inTypeOrder integer,tagId integer,type text,guideId integer)");
		
		// Planes already carries serverId, updFlag and time here, so fresh installs do not need
		// the DBPlanes statements that onUpgrade runs for older files.
		db.execSQL("create table if not exists Planes (guideId integer,objectId integer default -1,objectType text default 'empty',list text,ordering integer, serverId integer default 0, updFlag integer default 0, time integer default 0, primary key (guideId, objectId,objectType,list))");
		
		db.execSQL("create table if not exists GuideLocalization (guideId integer,locale text,name text,value text)");

        db.execSQL("create table if not exists Frames (imageId integer,guideId integer,clipPath text,defaultClipPath text,thumbId integer)");
		
		db.execSQL(DBSchemes.create);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1 && newVersion >= 2) {
			db.execSQL(DBSchemes.create);
		}

		// && binds tighter than ||, so this reads oldVersion == 1 || (oldVersion == 2 &&
		// newVersion == 3). Tracing it, 1 to 3 runs both blocks, adding the schemes table and the
		// three Planes statements, while 2 to 3 runs only this block.
		if (oldVersion == 1 || oldVersion == 2 && newVersion == 3) {
			db.execSQL(DBPlanes.create_add_server_id);
			db.execSQL(DBPlanes.create_add_update_flag);
			db.execSQL(DBPlanes.create_add_timestamp);
		}

	}
}
