/*
 * Exposes four SQLite tables (routes, route points, tracks and track points) through the Android
 * content-provider interface under a single authority. Each public method runs the incoming URI
 * through the static UriMatcher, picks the table for the matched collection code and rejects
 * anything else. The write methods then notify observers of the changed URI. The database opens
 * lazily through DatabaseHelper, which creates missing tables and, when the tracks table is new or
 * the schema version rises, sets a flag so that the next writable open copies tracks and track
 * points from an older database file.
 */
package com.appspot.dranoto.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.appspot.dranoto.GPSMap.MainMap;
import com.appspot.dranoto.providers.Route.Routes;
import com.appspot.dranoto.providers.RoutePoint.RoutePoints;
import com.appspot.dranoto.providers.Track.Tracks;
import com.appspot.dranoto.providers.TrackPoint.TrackPoints;

import java.io.File;
import java.util.HashMap;

/**
 * Only collection URIs are served: an item URI such as routes/5 matches ROUTE_ID, which no switch
 * below handles, so it ends in each method's default branch.
 */
public class DataContentProvider extends ContentProvider {

	/**
	 * Authority shared by the CONTENT_URI constants of Routes, RoutePoints and Tracks, so changing
	 * it moves all of them.
	 */
	public static final String AUTHORITY = "com.appspot.dranoto.providers.DataContentProvider";
	
	public static final String TABLE_ROUTES = "routes";
	public static final String TABLE_ROUTE_POINTS = "route_points";
	public static final String TABLE_TRACKS = "tracks";
	public static final String TABLE_TRACK_POINTS = "track_points";

	private static final String TAG = "CONTENT PROVIDER";
	
	private static final String DATABASE_NAME = "content.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: an existing database at
     * a lower version gets onUpgrade on its next open, and a missing file gets onCreate.
     */
    private static final int DATABASE_VERSION = 2;

	/**
	 * Match codes returned by sUriMatcher; odd values are whole-table paths, and even values are
	 * the same path followed by a numeric id.
	 */
	private static final int ROUTES = 1;
	private static final int ROUTE_ID = 2;
	private static final int ROUTE_POINTS = 3;
	private static final int ROUTE_POINT_ID = 4;
	private static final int TRACKS = 5;
	private static final int TRACK_ID = 6;
	private static final int TRACK_POINTS = 7;
	private static final int TRACK_POINT_ID = 8;

	private DatabaseHelper dbHelper;
	/**
	 * Copied from MainMap.DEBUG when the class is initialized; it decides whether the caught
	 * errors below print stack traces.
	 */
	private static boolean DEBUG = MainMap.DEBUG;
	private static final UriMatcher sUriMatcher;
	private static HashMap<String, String> routesProjectionMap;
	private static HashMap<String, String> routePointsProjectionMap;
	private static HashMap<String, String> tracksProjectionMap;
	private static HashMap<String, String> trackPointsProjectionMap;

	private static class DatabaseHelper extends SQLiteOpenHelper {

	    /**
	     * Set by onCreate or onUpgrade and consumed by onOpen, which runs after them during the
	     * same open; it carries the request to import old tracks across that step.
	     */
	    private boolean needUpdate = false;
	    private final Context mContext;

		DatabaseHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        mContext = context;
	    }

		// Check if table exists in database
		private boolean existsTable(SQLiteDatabase db, String tableName) {
			// Counts sqlite_master rows whose tbl_name equals the name; any row means the table
			// exists. The name is concatenated into the SQL, so it must not contain a quote.
			String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"+tableName+"'";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor==null) return false;
			return cursor.getCount()>0;
		}

		// Check if old table exists in database
		private boolean existsOldTable(SQLiteDatabase db, String tableName) {
			// Same test against the schema attached as oldDb, so it works only after upgradeTracks
			// has run its ATTACH; before that the query raises an SQLException.
			String sql = "select DISTINCT tbl_name from oldDb.sqlite_master where tbl_name = '"+tableName+"'";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor==null) return false;
			return cursor.getCount()>0;
		}

		/**
		 * Only delegates to SQLiteOpenHelper, serialized on this helper; the first such call runs
		 * onCreate or onUpgrade and then onOpen.
		 */
		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {//override of the getWritable--- of SQLiteHelper
	    	return super.getWritableDatabase();
		}		

		/**
		 * SQLite refuses ATTACH inside a transaction, and the helper runs onCreate and onUpgrade
		 * inside one, so the import waits for onOpen. It needs a writable handle; a read-only open
		 * leaves the flag set for a later writable open. The flag is cleared even when the copy
		 * hits an SQLException, so each flagged open tries once.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (needUpdate && (!db.isReadOnly())) {
				upgradeTracks(db);
				needUpdate = false;
			}
		}

		// Copy tracks and track points from the older app database, if present
		public void upgradeTracks (SQLiteDatabase db){
			// PRO builds read a fixed absolute path; other builds read the database named data in
			// this app's database directory. If the file is missing, ATTACH creates an empty one,
			// existsOldTable finds no tables, and nothing is copied.
			File oldDb;
			if (MainMap.PRO) {
				oldDb = new File("/data/data/com.appspot.dranoto.GPSMapPro/databases/data");
			} else {
				oldDb = mContext.getDatabasePath("data");
			}
				
		    // One try covers all statements: if the tracks copy throws, for example on a duplicate
		    // _id, the track-point copy is skipped and the error is only printed when DEBUG is on.
		    try {
				String sql;
				sql = "attach database '"+oldDb.toString()+"' as oldDb";
				db.execSQL(sql);

				// SELECT * copies by column position, so the old table must have the same column
				// count and order as the one built in onCreate; rows keep their old _id values.
				sql = "INSERT INTO tracks SELECT * FROM oldDb.tracks";
				if (existsOldTable(db, "tracks")){
					db.execSQL(sql);
				}
				
				sql = "INSERT INTO track_points SELECT * FROM oldDb.track_points";
				if (existsOldTable(db, "track_points")){
					db.execSQL(sql);
				}
		    } catch (SQLException se) {
		    	if (DEBUG) se.printStackTrace();
		    }
		}

		/**
		 * Runs on a fresh file and again from onUpgrade on an existing one. Checking for the
		 * tracks table before creating it decides whether onOpen imports old tracks; on a fresh
		 * file the table is absent, so the flag is set.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Old tracks are copied over when the tracks table does not exist yet
			if (!existsTable(db, TABLE_TRACKS)){
				needUpdate = true;
			}
		   
	    	// IF NOT EXISTS turns each statement into a no-op for a table already present, which
	    	// lets onUpgrade reuse this method without touching existing rows.
	    	db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_ROUTES+" ("
	                + Routes.ROUTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + Routes.POINT_ID + " INTEGER, "
	                + Routes.TITLE + " TEXT, "
	                + Routes.TEXT + " TEXT, "
	                + Routes.COLOR + " INTEGER, "
	                + Routes.DISPLAY + " INTEGER, "
	                + Routes.DATE_TIME + " TEXT, "
	            	+ Routes.START_LAT + " TEXT, "
	            	+ Routes.START_LON + " TEXT, "
	            	+ Routes.DEST_LAT  + " TEXT, "
	            	+ Routes.DEST_LON  + " TEXT );"
        	);
	    	
	    	db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_ROUTE_POINTS+" ("
	                + RoutePoints.ROUTE_POINT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + RoutePoints.ROUTE_ID + " INTEGER, "
	            	+ RoutePoints.LATITUDE + " TEXT, "
	            	+ RoutePoints.LONGITUDE + " TEXT );"
        	);
	    	
	    	db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_TRACKS+" ("
	    			+ Tracks.TRACK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + Tracks.TITLE + " TEXT, "
	                + Tracks.START_TIME + " TEXT, "
	                + Tracks.STOP_TIME + " TEXT, "
	                + Tracks.COLOR + " INTEGER, "
	                + Tracks.DISPLAY + " INTEGER );"
        	);

	    	// Track-point columns are literals here, in insert and in the projection map, so a
	    	// rename must change all three. Their order, with longitude before latitude, is what
	    	// the SELECT * import maps onto.
	    	db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_TRACK_POINTS+" ("
					+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "track_id" + " INTEGER, "
					+ "provider" + " TEXT, "
	                + "accuracy" + " TEXT, "
	                + "bearing" + " TEXT, "
	                + "speed" + " TEXT, "
	                + "longitude" + " TEXT ,"
	            	+ "latitude" + " TEXT, "
	            	+ "altitude" + " TEXT ,"
	                + "date_time" + " TEXT );"
        	);
	    }

	    /**
	     * The flag is set here because on an upgraded file the tracks table already exists and
	     * onCreate would not set it. onCreate then only adds missing tables, and any exception is
	     * swallowed.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	        try {
	    	    needUpdate = true;
                onCreate(db);
	       } catch (Exception e) {
	        	if (DEBUG) e.printStackTrace();
	        }
	    }
	}

	/**
	 * Deletes from the whole matched table using the caller's where clause; a null where removes
	 * every row. The writable database opens before matching, so even a rejected URI opens it and
	 * may run the pending import.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)){
			case ROUTES:
				count = db.delete(TABLE_ROUTES, where, whereArgs);
				break;
			case ROUTE_POINTS:
				count = db.delete(TABLE_ROUTE_POINTS, where, whereArgs);
				break;
			case TRACKS:
				count = db.delete(TABLE_TRACKS, where, whereArgs);
				break;
			case TRACK_POINTS:
				count = db.delete(TABLE_TRACK_POINTS, where, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Every served URI is a collection, so each answer is a vnd.android.cursor.dir type; track
	 * points use a literal instead of a constant.
	 */
	@Override
	public String getType(Uri uri) {
		String ct;
		switch (sUriMatcher.match(uri)){
			case ROUTES:
				ct = Routes.CONTENT_TYPE;
				break;
			case ROUTE_POINTS:
				ct = RoutePoints.CONTENT_TYPE;
				break;
			case TRACKS:
				ct = Tracks.CONTENT_TYPE;
				break;
			case TRACK_POINTS:
				ct = "vnd.android.cursor.dir/vnd.dranoto.track_points";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ct;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
	    	values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		
	    SQLiteDatabase db = dbHelper.getWritableDatabase();

	    long rowId;
	    Uri dataUri;
	    
	    switch (sUriMatcher.match(uri)) {
	    	case ROUTES:
	    		rowId = db.insert(TABLE_ROUTES, Routes.TEXT, values);
			    if (rowId > 0) {
			    	dataUri = ContentUris.withAppendedId(Routes.CONTENT_URI, rowId);
			        getContext().getContentResolver().notifyChange(dataUri, null);
			        return dataUri;
			    }
	    		break;
	    	case ROUTE_POINTS:
	    		rowId = db.insert(TABLE_ROUTE_POINTS, RoutePoints.ROUTE_ID, values);
			    if (rowId > 0) {
			    	dataUri = ContentUris.withAppendedId(RoutePoints.CONTENT_URI, rowId);
			        getContext().getContentResolver().notifyChange(dataUri, null);
			        return dataUri;
			    }
	    		break;
	    	case TRACKS:
	    		rowId = db.insert(TABLE_TRACKS, Tracks.TITLE, values);
			    if (rowId > 0) {
			    	dataUri = ContentUris.withAppendedId(Tracks.CONTENT_URI, rowId);
			        getContext().getContentResolver().notifyChange(dataUri, null);
			        return dataUri;
			    }
	    		break;
	    	case TRACK_POINTS:
	    		rowId = db.insert(TABLE_TRACK_POINTS, "track_id", values);
			    if (rowId > 0) {
			    	dataUri = ContentUris.withAppendedId(TrackPoints.CONTENT_URI, rowId);
			        getContext().getContentResolver().notifyChange(dataUri, null);
			        return dataUri;
			    }
    		break;
	    	default:
	    		// Unlike the other methods, an unknown URI here raises SQLException rather than
	    		// IllegalArgumentException.
	    		throw new SQLException("Failed to insert row into " + uri);
	    }

	    throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Only builds the helper; creation, upgrade and the track import happen on the first call that
	 * asks for a database.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
	    return true;
	}

	/**
	 * Selection and sort order pass straight to SQLiteQueryBuilder, and grouping and having are
	 * always null. With a projection map set, a requested column missing from the map makes the
	 * builder throw, and a null projection selects every mapped column.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

	    switch (sUriMatcher.match(uri)) {
    		case ROUTES:
    			qb.setTables(TABLE_ROUTES);
    			qb.setProjectionMap(routesProjectionMap);
    			break;
    		case ROUTE_POINTS:
    			qb.setTables(TABLE_ROUTE_POINTS);
    			qb.setProjectionMap(routePointsProjectionMap);
    			break;
    		case TRACKS:
    			qb.setTables(TABLE_TRACKS);
    			qb.setProjectionMap(tracksProjectionMap);
    			break;
    		case TRACK_POINTS:
    			qb.setTables(TABLE_TRACK_POINTS);
    			qb.setProjectionMap(trackPointsProjectionMap);
    			break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
	    }

	    // A readable handle is enough; the notification URI ties the cursor to the passed
	    // collection URI, so a later notifyChange from delete or update on that URI reaches it.
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    c.setNotificationUri(getContext().getContentResolver(), uri);
	    return c;
	}

	/**
	 * Mirrors delete: applies values to every matching row in the matched table, returns the
	 * affected count and notifies on the passed URI; a null where updates all rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)){
			case ROUTES:
				count = db.update(TABLE_ROUTES, values, where, whereArgs);
				break;
			case ROUTE_POINTS:
				count = db.update(TABLE_ROUTE_POINTS, values, where, whereArgs);
				break;
			case TRACKS:
				count = db.update(TABLE_TRACKS, values, where, whereArgs);
				break;
			case TRACK_POINTS:
				count = db.update(TABLE_TRACK_POINTS, values, where, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// Initialize sUriMatcher
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The # wildcard matches one numeric segment, so routes/12 maps to ROUTE_ID while routes
        // maps to ROUTES; anything else gives NO_MATCH and reaches each default branch.
        sUriMatcher.addURI(AUTHORITY, TABLE_ROUTES, ROUTES);
        sUriMatcher.addURI(AUTHORITY, TABLE_ROUTES + "/#", ROUTE_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_ROUTE_POINTS, ROUTE_POINTS);
        sUriMatcher.addURI(AUTHORITY, TABLE_ROUTE_POINTS + "/#", ROUTE_POINT_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_TRACKS, TRACKS);
        sUriMatcher.addURI(AUTHORITY, TABLE_TRACKS + "/#", TRACK_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_TRACK_POINTS, TRACK_POINTS);
        sUriMatcher.addURI(AUTHORITY, TABLE_TRACK_POINTS + "/#", TRACK_POINT_ID);
        
        // Initialize projection maps
        routesProjectionMap = new HashMap<String, String>();
        // Each map sends a column name to itself, so it acts as an allow-list of what query may
        // return rather than a renaming; a new table column must be added here before query can
        // return it.
        routesProjectionMap.put(Routes.ROUTE_ID,     Routes.ROUTE_ID);
        routesProjectionMap.put(Routes.TITLE, Routes.TITLE);
        routesProjectionMap.put(Routes.TEXT, Routes.TEXT);
        routesProjectionMap.put(Routes.POINT_ID, Routes.POINT_ID);
        routesProjectionMap.put(Routes.COLOR, Routes.COLOR);
        routesProjectionMap.put(Routes.DATE_TIME, Routes.DATE_TIME);
        routesProjectionMap.put(Routes.DISPLAY, Routes.DISPLAY);
        routesProjectionMap.put(Routes.START_LAT, Routes.START_LAT);
        routesProjectionMap.put(Routes.START_LON, Routes.START_LON);
        routesProjectionMap.put(Routes.DEST_LAT, Routes.DEST_LAT);
        routesProjectionMap.put(Routes.DEST_LON, Routes.DEST_LON);
        
        routePointsProjectionMap = new HashMap<String, String>();
        routePointsProjectionMap.put(RoutePoints.ROUTE_POINT_ID, RoutePoints.ROUTE_POINT_ID);
        routePointsProjectionMap.put(RoutePoints.ROUTE_ID, RoutePoints.ROUTE_ID);
        routePointsProjectionMap.put(RoutePoints.LATITUDE, RoutePoints.LATITUDE);
        routePointsProjectionMap.put(RoutePoints.LONGITUDE, RoutePoints.LONGITUDE);

        tracksProjectionMap = new HashMap<String, String>();
        tracksProjectionMap.put(Tracks.TRACK_ID,     Tracks.TRACK_ID);
        tracksProjectionMap.put(Tracks.TITLE, Tracks.TITLE);
        tracksProjectionMap.put(Tracks.START_TIME, Tracks.START_TIME);
        tracksProjectionMap.put(Tracks.STOP_TIME, Tracks.STOP_TIME);
        tracksProjectionMap.put(Tracks.COLOR, Tracks.COLOR);
        tracksProjectionMap.put(Tracks.DISPLAY, Tracks.DISPLAY);

        trackPointsProjectionMap = new HashMap<String, String>();
        trackPointsProjectionMap.put("_id", "_id");
        trackPointsProjectionMap.put("track_id", "track_id");
        trackPointsProjectionMap.put("provider", "provider");
        trackPointsProjectionMap.put("accuracy", "accuracy");
        trackPointsProjectionMap.put("bearing", "bearing");
        trackPointsProjectionMap.put("speed", "speed");
        trackPointsProjectionMap.put("latitude", "latitude");
        trackPointsProjectionMap.put("longitude", "longitude");
        trackPointsProjectionMap.put("altitude", "altitude");
        trackPointsProjectionMap.put("date_time", "date_time");
	}
}
