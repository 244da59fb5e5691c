/*
 * Stores placemarks (the points table), marker types (flags), icon images and GPS tracks in one
 * SQLite file, reached through a static SQLiteDatabase handle that every instance and the static
 * helpers share. Because most methods use that handle directly, open() must run before they are
 * called. Backup, export and reset copy the file to external storage, and import overwrites it
 * with another SQLite file. Merge attaches another file and copies its images, then flags, then
 * points, then tracks. Along the way, the imagesmap and flagsmap tables translate the attached
 * file's row ids into ids in the working database, so that order must be kept. Stored date strings
 * are rewritten into an ISO pattern by migrateDatesToISO and by the version upgrade.
 */
package com.appspot.dranoto.GPSMap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.Track;
import com.appspot.dranoto.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class DataBase {
	
	/**
	 * Gates the debug logging and stack traces; while it is false, most exceptions caught below
	 * pass with no trace at all.
	 */
	private static boolean DEBUG = false;
	
	private static final String TAG = "DataBase";
	/**
	 * Static, like mDb below, so open() on any instance replaces the connection for all of them,
	 * and close() or the end of mergeDatabase closes it for all of them.
	 */
	private static DatabaseHelper mDbHelper;
	private static SQLiteDatabase mDb;
	
	// Database creation sql statement
	private static final String TABLE_POINTS_CREATE =
	        "create table points (_id integer primary key autoincrement, title text not null, body text not null, longitude text, latitude text, altitude text, flag integer, date_time text); ";
	
	/**
	 * The icon column holds an images _id; the list queries below join flags.icon to images._id.
	 */
	private static final String TABLE_FLAGS_CREATE =
        "create table flags (_id integer primary key autoincrement, name text not null, nickname text, display integer, icon integer) ";
	
	/**
	 * hash is unique, so at most one image row can carry a given hash value. Inserting a second
	 * row with the same hash fails, and insert then returns -1.
	 */
	private static final String TABLE_IMAGES_CREATE =
        "create table images (_id integer primary key autoincrement, imageblob blob, hash text unique, name text, path text, display integer) ";

	/**
	 * Used only while merging. _id is an image id in the attached file and old_id is the matching
	 * id in the working database.
	 */
	private static final String TABLE_IMAGESMAP_CREATE =
	        "create table imagesmap (_id integer primary key, old_id integer) ";

	/**
	 * Same layout as imagesmap, but for flag ids; the points step of a merge reads it to re-point
	 * each incoming point at a working flag.
	 */
	private static final String TABLE_FLAGSMAP_CREATE =
	        "create table flagsmap (_id integer primary key, old_id integer) ";
	
	 private static final String TABLE_TRACKS_CREATE =
		        "create table tracks (_id integer primary key autoincrement, title text not null, start_time text, stop_time text, color integer, display integer) ";
		
		/**
		 * track_id holds the _id of the owning row in tracks.
		 */
		private static final String TABLE_TRACK_POINTS_CREATE =
		        "create table track_points (_id integer primary key autoincrement, track_id integer, provider text, accuracy text, bearing text, speed text, longitude text, latitude text, altitude text, date_time text) ";
	
	/**
	 * Used as the working file when MainMap.PRO is set; otherwise the methods below ask the
	 * context for the path of DATABASE_NAME.
	 */
	public static final String DB_FILEPATH = "/data/data/com.appspot.dranoto.GPSMap/databases/data";
	public static final String DB_PRO_FILEPATH = "/data/data/com.appspot.dranoto.GPSMapPro/databases/data";		
	private static final String TABLE_POINTS = "points";
	private static final String TABLE_FLAGS = "flags";
	private static final String TABLE_IMAGES = "images";
	private static final String TABLE_IMAGESMAP = "imagesmap";
	private static final String TABLE_FLAGSMAP = "flagsmap";

	private static final String TABLE_TRACKS = "tracks";
	private static final String TABLE_TRACK_POINTS = "track_points";
	
	public static final String KEY_NAME = "name";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_LONG = "longitude";
	public static final String KEY_LAT = "latitude";
	public static final String KEY_ALT = "altitude";
	public static final String KEY_DATE_TIME = "date_time";
	
	public static final String KEY_FLAG = "flag";
	public static final String KEY_ICON = "icon";
	public static final String KEY_DISPLAY = "display";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_IMAGE = "imageblob";
	public static final String KEY_HASH = "hash";
	public static final String KEY_PATH = "path";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ROWID_OLD = "old_id";

	public static final String KEY_BEARING = "bearing";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_ACCURACY = "accuracy";
	public static final String KEY_PROVIDER = "provider";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_STOP_TIME = "stop_time";
	public static final String KEY_COLOR = "color";
	public static final String KEY_TRACK_ID = "track_id";
	public static final String KEY_SORT = "sort";
	public static final String KEY_TIME_INTERVAL = "time_interval";
  
  /**
   * Both constants equal -1. createPlacemark returns DUPLICATE for a coordinate pair that is
   * already stored, and -2 for coordinates that fail validation.
   */
  public static final int INVALID = -1;
  public static final int DUPLICATE = -1;
  
  /**
   * Fallback mapping target used by mergeDatabase when inserting an incoming image throws.
   */
  private int FLAG_DEFAULT = MainMap.defaultMarker;
  
  public static final String DATABASE_NAME = "data";
    public static final int DATABASE_VERSION = 26;
  
  /**
   * Static, so backupDatabase, which is static, can find the database path; a DataBase or
   * DatabaseHelper must have been constructed first.
   */
  private static Context mCtx;
  
  /**
   * Only stores the context; nothing is opened until open() is called.
   */
  public DataBase(Context ctx) {
      mCtx = ctx;
  }

  /**
   * Looks for a row with this name in sqlite_master. The name is pasted into a quoted literal, so
   * callers pass the table-name constants. The connection is reopened first if it has been closed.
   */
  private boolean isTableExists (String tableName) {
		if (!mDb.isOpen()) {open(); }
		
		String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) return true;
		}
		return false;
	}

	/**
	 * Reads the column names from a one-row query. Returns null when the query throws, for example
	 * for a table that does not exist; otherwise it returns the names even when the table is
	 * empty.
	 */
	public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
		List<String> ar = null;
		Cursor c = null;
		try
		{
			c = db.rawQuery("select * from " + tableName + " limit 1", null);
			if (c != null) {
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		}
		catch (Exception e) {
			Log.v(tableName, e.getMessage(), e); 
			e.printStackTrace();
		}
		finally {
			if (c != null)
				c.close();
		}
		return ar;
	}
	
  /**
   * Places delim between items only, never before the first: ["a","b","c"] with ", " gives "a, b,
   * c", and an empty list gives "".
   */
  public static String join(List<String> coll, String delim) {
	    StringBuilder buf = new StringBuilder();
	    int num = coll.size();
	    for (int i = 0; i < num; i++) {
	      if (i != 0)
	        buf.append(delim);
	      buf.append(coll.get(i));
	    }
	    return buf.toString();
  }
  
  /**
   * Rewrites the date_time of every point through isoFormatDate and writes each row back, even
   * rows whose text does not change. importDatabase calls it after replacing the file.
   */
  public void migrateDatesToISO () {
	    	String sql = "SELECT _id, date_time FROM points";
	    	
	    	if (!mDb.isOpen()) { open(); }
	    	
	    	Cursor migrateCursor = mDb.rawQuery(sql, null);
			
			if (migrateCursor.moveToFirst()) {
				do {
					// The row id goes into the WHERE clause of the update below, so only that one
					// point changes.
					Long row = migrateCursor.getLong(migrateCursor.getColumnIndexOrThrow(KEY_ROWID));	
					String dateTime = migrateCursor.getString(migrateCursor.getColumnIndexOrThrow(KEY_DATE_TIME));
					String newTime = isoFormatDate(dateTime);
						
					ContentValues initialValues = new ContentValues();
					initialValues.put(KEY_DATE_TIME, newTime);
					mDb.update(TABLE_POINTS, initialValues, KEY_ROWID + "=" + row, null);
						
					Log.d("migrateDates", newTime);
						
				} while (migrateCursor.moveToNext());
			}
  }
  
  /**
   * Returns a string of the current date
   */
  public static String longDateString() {
      // The pattern keeps seconds and uses kk, the hour of day from 1 to 24, so a time just after
      // midnight prints its hour as 24.
      Calendar cal = new GregorianCalendar();
      Date now = cal.getTime();
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MMdd-kkmmss");
      return df.format(now);
  }
  
  /**
   * Returns a string of the current date
   */
  public static String dateString() {
      // Minute precision: backups named from this within the same minute get the same file name,
      // and the later copy overwrites the earlier one.
      Calendar cal = new GregorianCalendar();
      Date now = cal.getTime();
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MMdd-kkmm");
      return df.format(now);
  }
  
  /**
	 * Returns a string of the current date iso formated
	 */
	public static String isoDateString() {
		Date when = new Date();
		// The Z letter prints the zone as a signed four-digit offset, and the quoted 'Z' then adds
		// a literal Z after it. isoFormatDate writes the same pattern.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
		return format.format(when);
	}
	
	public boolean readDatabase(String dbPath) throws Exception {
		// Reads nothing and always reports failure.
		return false;
	}
  
	/**
	 * This reads the highest point _id. It returns 0 when points is empty.
	 */
	public long lastPlacemarkId () {
		int maxId = 0;
		String sql = "SELECT Max(" + TABLE_POINTS + "." + KEY_ROWID + ") FROM " + TABLE_POINTS + ";";
		
		Cursor idCursor = mDb.rawQuery(sql,null);
		if (idCursor.moveToFirst()) {
			maxId = idCursor.getInt(0);
		}
		idCursor.close();
		return maxId;
	}
	
	/**
	 * Counts points whose flag row has display = 1. The WHERE test on flags.display rejects rows
	 * where the outer join found no flag, so points with a missing flag are not counted.
	 */
	public int totalSelectedFlags () {
		int totalFlagsSelect = 0;
		String sql = "SELECT COUNT(" + TABLE_POINTS + "." + KEY_ROWID + ")" +
		" FROM " + TABLE_POINTS + "  LEFT OUTER JOIN " + TABLE_FLAGS + " ON " + TABLE_POINTS + "." + KEY_FLAG  +  "=" + TABLE_FLAGS + "." +KEY_ROWID +
		" WHERE " + TABLE_FLAGS + "." + KEY_DISPLAY + " = 1";

		Cursor flagsCursor = mDb.rawQuery(sql,null);
		if (flagsCursor.moveToFirst()) {
			totalFlagsSelect = flagsCursor.getInt(0);
		}
		flagsCursor.close();
		return totalFlagsSelect;
	}
	
  public boolean mergeDatabase(String dbPath) {
	  	
	  	// Tracks are written through the content provider and ContentResolver, not through mDb;
	  	// only the duplicate test and inserts for tracks use this path.
	  	ContentProviderDatabase rDb = ContentProviderDatabase.getInstance();
		ContentResolver contentResolver = mCtx.getContentResolver();
	  
		long dupImages = 0;
		long old_id = 0;
		long dupMarkers = 0;
		long dupPlacemarks = 0;
		// copy db to sdcard	
	  	File oldDb;
		// oldDb is the working file. It is only read here, to make the copy on external storage
		// before anything is merged.
		if (MainMap.PRO) oldDb = new File(DB_PRO_FILEPATH);
		else {
			oldDb = mCtx.getDatabasePath(DATABASE_NAME);
		}
		File newDb = new File(dbPath);
		
		// When the file at dbPath does not exist or is no SQLite file, nothing is touched and the
		// method returns false.
		if (newDb.exists() && isSQLiteFile(newDb)) {
			// Holds the number of matching rows found by the latest duplicate lookup; the image
			// loop and the flag loop both reuse it.
			int count = 0;
			if (DEBUG) Log.d("MERGE IMAGES", "NEWDB EXISTS");
						
		  	// this database...
		  	if (!mDb.isOpen()) {
		  		this.open();
		  	}
		  		try {
		  			File root = Environment.getExternalStorageDirectory();
		  			// The pre-merge copy is made only when external storage is writable. An
		  			// IOException skips the copy but does not stop the merge.
		  			if (root.canWrite()){
		  				File homedir = new File(root + "/gpsmap/");
		  				String filename = homedir.toString() + "/" + "gpsmap" + dateString() + ".db3";
		  				homedir.mkdirs();
		  				FileUtils.copyFile(new FileInputStream(oldDb), new FileOutputStream(filename));
		  			}		
		  		} catch (IOException e) { if (DEBUG) { e.printStackTrace();}  }
		  	
		  	DatabaseHelper mMergeDbHelper;
			SQLiteDatabase mMergeDb;
			Cursor dbCursor;
			Cursor dbMergeCursor = null;
			Boolean show = false;
			
			String name;
			long icon;
			long id;
			String sql = null;
			String[] selectionArgs = null;

			// A second connection to the same working file. The map tables and the attached newDb
			// are used through it, while createImages, createFlag, createPlacemark and the map
			// inserts write through mDb.
			mMergeDbHelper = new DatabaseHelper(mCtx); // open the working database
			mMergeDb = mMergeDbHelper.getWritableDatabase();

			// The maps are emptied for each merge. Leftover rows from an earlier merge would clash
			// with new ones on the _id primary key and make those inserts fail.
			mMergeDb.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGESMAP);
			mMergeDb.execSQL("DROP TABLE IF EXISTS " + TABLE_FLAGSMAP);
			
			if (DEBUG) Log.d("MERGE DB", "MAP TABLES DROPPED");

			// Together with the next line, both map tables exist before any rows are copied.
			mMergeDb.execSQL(TABLE_FLAGSMAP_CREATE);
			mMergeDb.execSQL(TABLE_IMAGESMAP_CREATE);
			
			if (DEBUG) Log.d("MERGE DB", "MAP TABLES CREATED");
			
			sql = "attach database ? as newDb";
		  	// The path is bound as a parameter. The alias newDb exists only on mMergeDb, so every
		  	// newDb.* query must go through that connection.
		  	mMergeDb.execSQL(sql, new Object[] {newDb.toString()}); // attach the new working database
			if (DEBUG) Log.d("MERGE IMAGES", "NEWDB ATTACHED");
			
			// get images from the merged database; a file without the images, flags or points
			// table fails the merge
			sql = "SELECT * FROM newDb." + TABLE_IMAGES;
		  	
		  	try {
		  		// The call returns false here before any rows are copied. The map tables exist by
		  		// now, but are still empty.
		  		dbMergeCursor = mMergeDb.rawQuery(sql, selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		  	if (DEBUG) Log.d("MERGE IMAGES NEWDB IMAGES COUNT", String.valueOf(dbMergeCursor.getCount()));			
		  	
		  	if (!mDb.isOpen()) { open(); }
		  	
		  	// Images must be mapped first, because the flag step translates each flag's icon
		  	// through imagesmap.
		  	if (dbMergeCursor.moveToFirst()) {
		  		// for each image insert if not already in the database
		  		do {
		  			// Copying stops as soon as the shared mDb has been closed, because all the
		  			// inserts go through it.
		  			if (!mDb.isOpen()) { break; }
		  			 // Column order follows the images schema: 0 _id, 1 imageblob, 2 hash, 3 name,
		  			 // 4 path, 5 display.
		  			 id = dbMergeCursor.getLong(0);
		  			// An incoming id of 9 or more is matched by hash. Ids up to 8 skip the lookup
		  			// and map to themselves, so incoming 5 becomes (5, 5).
		  			if (id > 8) { // check to see if image is already added
		  				if (DEBUG) Log.d("MERGE IMAGES _id ", String.valueOf(id));
		  				String hash = dbMergeCursor.getString(2);
		  				sql = "SELECT _id, hash FROM "+ TABLE_IMAGES + " WHERE hash = ?";
		  				// The unqualified table name resolves to the main (working) database
		  				// before any attached one, so this searches the working images. Since hash
		  				// is unique there, count is 0 or 1.
		  				dbCursor = mMergeDb.rawQuery(sql, new String[] {String.valueOf(hash)});
		  				
		  				if (dbCursor.moveToFirst()) {
		  					 // When nothing matches, old_id keeps the previous row's value, but
		  					 // count is then 0 and the insert below overwrites it.
		  					 old_id = dbCursor.getInt(0);
		  				}
		  				count = dbCursor.getCount();
		  				if (DEBUG) Log.d("MERGE IMAGES MATCHING IMAGES COUNT", String.valueOf(dbCursor.getCount()));			
		  				dbCursor.close();
		  				
		  			} else { 
		  				// the first images are mapped to themselves
		  				count = 1;
		  				old_id = id;
		  			}
		  			
		  			if (count > 0) {
		  				dupImages++;
		  				if (DEBUG) Log.d("MERGE IMAGES DUPLICATE", String.valueOf(dupImages));	
		  			} else {
		  				try {
		  					// The new autoincrement _id becomes the mapping target. insert returns
		  					// -1 rather than throwing when the row is rejected, for example by the
		  					// unique hash.
		  					old_id = createImages(dbMergeCursor.getBlob(1), dbMergeCursor.getString(2), dbMergeCursor.getString(3), dbMergeCursor.getString(4));
		  				} catch (Exception e) { old_id = FLAG_DEFAULT; }
		  			}
		  			
		  			if (DEBUG) Log.d("IMAGE IMPORT ID OLD_ID", String.valueOf(id) + ", " + String.valueOf(old_id));			
		  			
		  			// For example, incoming image 12 whose hash matches working image 30 is stored
		  			// as the pair (12, 30).
		  			createImagesMap(id, old_id); // map old and new images
		  			
		  		}  while (dbMergeCursor.moveToNext());
		  	} // images done
		  	
		  	dbMergeCursor.close();
		  	
		  	// migrate flags
			sql = "SELECT * FROM newDb." + TABLE_FLAGS;
		  	
		  	try {
		  		dbMergeCursor = mMergeDb.rawQuery(sql, selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		  	if (DEBUG) Log.d("MERGE FLAGS NEWDB FLAGS COUNT", String.valueOf(dbMergeCursor.getCount()));			
		  	
		  	if (dbMergeCursor.moveToFirst()) {
		  		// for each marker insert if not already in the database
		  		do {
		  			// Reset for each flag, so an incoming flag that is neither matched nor created
		  			// maps to 0.
		  			old_id = 0;
		  			if (!mDb.isOpen()) { break; }
		  			
		  			id = dbMergeCursor.getLong(0);
		  			if (DEBUG) Log.d("MERGE FLAGS _id ", String.valueOf(id));
		  			
		  			name = dbMergeCursor.getString(1);
		  			// Flag columns are 0 _id, 1 name, 2 nickname, 3 display, 4 icon. The icon here
		  			// is an image id of the attached file.
		  			icon = dbMergeCursor.getLong(4);
		  			// A working flag counts as the same when it has the same name and its icon
		  			// equals this incoming icon id as stored, without translation through
		  			// imagesmap.
		  			sql = "SELECT _id FROM " + TABLE_FLAGS + " WHERE name = ? AND " + KEY_ICON + " =" + icon;
		  			
		  			dbCursor = mMergeDb.rawQuery(sql, new String[] {String.valueOf(name)});
		  			
		  			if (dbCursor.moveToFirst()) {
		  				old_id = dbCursor.getInt(0);
		  			}
		  			
		  			count = dbCursor.getCount();
		  			if (DEBUG) Log.d("MERGE FLAGS MATCHING FLAGS COUNT", String.valueOf(count));			
		  			dbCursor.close();
		  			
		  			if (count > 0) {
		  				dupMarkers++;
		  				if (DEBUG) Log.d("MERGE FLAGS DUPLICATE", String.valueOf(dupMarkers));	
		  			} else {
		  				/* insert if not duplicate*/
		  				sql = "SELECT _id, old_id FROM " + TABLE_IMAGESMAP + " WHERE _id =" + String.valueOf(icon);
		  				
		  				dbCursor.close();
		  				
		  				// Looks up the working image id mapped from the incoming icon. If the icon
		  				// has no mapping row, no flag is created and the flag maps to 0.
		  				dbCursor = mMergeDb.rawQuery(sql, selectionArgs);
		  				if (dbCursor.moveToFirst()) {
		  					// Any display value above 0 counts as shown.
		  					show = (dbMergeCursor.getInt(3) > 0 ? true : false);
		  					// createFlag returns an existing id when name, nickname and translated
		  					// icon already match; otherwise it inserts. Column 1 of the map row is
		  					// the working image id.
		  					old_id = createFlag(dbMergeCursor.getString(1), dbMergeCursor.getString(2), show, dbCursor.getInt(1));
		  				}	
		  			}
		  			
		  			dbCursor.close();
		  			
		  			// map old and new flags 
		  			createFlagsMap(id, old_id);
		  			
		  		}  while (dbMergeCursor.moveToNext());
		  	} // flags done
		  	
		  	dbMergeCursor.close();
		  	
		  	// migrate points
		  	sql = "SELECT * FROM newDb." + TABLE_POINTS;
		  	
		  	try {
		  		dbMergeCursor = mMergeDb.rawQuery(sql, selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		  	if (DEBUG) Log.d("MERGE POINTS NEWDB POINTS COUNT", String.valueOf(dbMergeCursor.getCount()));			
		  	
		  	if (dbMergeCursor.moveToFirst()) {
		  		// 0, _id
		  		// 1, title
				// 2, body
				// 3, longitude
		  		// 4, latitude
				// 5, altitude
				// 6, flag
				// 7, date_time
		  		int j = 0;
		  		do {
		  			if (!mDb.isOpen()) { break; }
		  			id = dbMergeCursor.getLong(j);
		  			if (DEBUG) Log.d("MERGE POINTS _id ", String.valueOf(id));
		  			 
		  			// The incoming point's flag id, translated through flagsmap below.
		  			long old_flag_id = dbMergeCursor.getLong(j+6);
		  			
		  			sql = "SELECT _id, old_id FROM " + TABLE_FLAGSMAP + " WHERE _id =" + String.valueOf(old_flag_id);
		  			
		  			dbCursor = mMergeDb.rawQuery(sql, selectionArgs);
		  			
		  				// A point whose flag has no mapping row is skipped and never copied.
		  				if (dbCursor.moveToFirst()) {
		  					// createPlacemark validates the coordinates, refuses a latitude and
		  					// longitude pair that is already stored, and otherwise inserts. The
		  					// counter rises only when it returns -2, its result for coordinates
		  					// that fail validation.
		  					if (createPlacemark(dbMergeCursor.getString(j+1), dbMergeCursor.getString(j+2), dbMergeCursor.getString(j+3), dbMergeCursor.getString(j+4), dbMergeCursor.getString(j+5), dbCursor.getInt(1), dbMergeCursor.getString(j+7)) == -2) {
		  						dupPlacemarks++;
			  					if (DEBUG) Log.d("MERGE POINTS DUPLICATE", String.valueOf(dupPlacemarks));	
		  					}
		  				}	
		  			dbCursor.close();
		  		}  while (dbMergeCursor.moveToNext());
		  	} // placemarks done
		  	
		  	dbMergeCursor.close();

		  	// migrate tracks and track_points
		  	sql = "SELECT * FROM newDb." + TABLE_TRACKS;
		  	
		  	// Points are already merged when this runs, so a file without a tracks table still
		  	// counts as a successful merge.
		  	try {
		  		dbMergeCursor = mMergeDb.rawQuery(sql, selectionArgs);
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
				// no tracks to merge in
				return true;
			}
		  	if (DEBUG) Log.d("MERGE tracks  COUNT", String.valueOf(dbMergeCursor.getCount()));			
		  	
		  	if (dbMergeCursor.moveToFirst()) {
		  		// 0, _id
		  		// 1, title
				// 2, start_time
				// 3, stop_time
		  		// 4, color
				// 5, displayed
		  		
		  		do {
		  			if (!mDb.isOpen()) { break; }
		  			// The incoming track's own _id; it selects that track's rows from
		  			// newDb.track_points further down.
		  			id = dbMergeCursor.getLong(0);
		  			String start_time = dbMergeCursor.getString(2);
		  			String stop_time = dbMergeCursor.getString(3);
		  			
		  			if (DEBUG) Log.d("MERGE tracks _id ", String.valueOf(id));
		  			// A track whose start_time and stop_time both equal those of an existing track
		  			// is treated as already present, and it is skipped along with its points.
		  			dbCursor = contentResolver.query(Track.Tracks.CONTENT_URI, null, "start_time = ? AND stop_time = ?",
		  					new String[] {String.valueOf(start_time), String.valueOf(stop_time)}, null);
		  			
		  			count = dbCursor.getCount();
		  			if (DEBUG) Log.d("MERGE tracks MATCHING tracks COUNT", String.valueOf(dbCursor.getCount()));
		  			
		  			if (count == 0) {
		  				// add this track
		  				
		  				// 0, _id
				  		// 1, title
						// 2, start_time
						// 3, stop_time
				  		// 4, color
						// 5, displayed
		  			
		  				Long track_id = rDb.addNewTrack(contentResolver, dbMergeCursor.getString(1), dbMergeCursor.getString(2), dbMergeCursor.getString(3), dbMergeCursor.getInt(4), dbMergeCursor.getInt(5));
		  				
		  				// get track points for this track
		  				
		  				sql = "SELECT * FROM newDb." + TABLE_TRACK_POINTS + " WHERE track_id = " + String.valueOf(id);
		  		
		  				// Reads the incoming points of this track only, through the attached
		  				// alias.
		  				dbCursor = mMergeDb.rawQuery(sql, selectionArgs);
		  			
		  				if (dbCursor.moveToFirst()) {
		  					// 0, _id
		  					// 1, track_id
		  					// 2, provider
		  					// 3, accuracy
		  					// 4, bearing
		  					// 5, speed
		  					// 6, longitude
		  					// 7, latitude
		  					// 8, altitude
		  					// 9, date_time
		  					
		  					do {
		  					
		  						// Each point is written under the new track id returned by
		  						// addNewTrack; columns 2 to 9 follow the track_points schema.
		  						rDb.addNewTrackPoint(contentResolver, track_id.intValue(), 
		  								dbCursor.getString(2), 
		  								dbCursor.getString(3), 
		  								dbCursor.getString(4), 
		  								dbCursor.getString(5), 
		  								dbCursor.getString(6), 
		  								dbCursor.getString(7), 
		  								dbCursor.getString(8), 
		  								dbCursor.getString(9)); 
		  						
		  					}  while (dbCursor.moveToNext());
		  				
		  				}
		  			
		  			}
		  			
		  		}  while (dbMergeCursor.moveToNext());
		  	} // tracks and points done
		  	
		  	dbMergeCursor.close();
			
		  	// Both connections end up closed, including the shared mDb, so callers must call
		  	// open() again before any further query.
		  	mMergeDbHelper.close();
		  	mDb.close();
		  	
		  	return true;
			
		} else return false;

  }
  
  /**
   * Static, and needs mCtx set by an earlier constructor. The copy is written to gpsmap/backup-
   * plus dateString() plus .db3 under external storage.
   */
  public static boolean backupDatabase() throws IOException {
	boolean backedup = false;
  	File oldDb;
	if (MainMap.PRO) oldDb = new File(DB_PRO_FILEPATH);
	else {
		oldDb = mCtx.getDatabasePath(DATABASE_NAME);
	}

  	try {
  		File root = Environment.getExternalStorageDirectory();
  		if (root.canWrite()){
  			File homedir = new File(root + "/gpsmap/");
  		    homedir.mkdirs();
  			File newDb = new File(root + "/gpsmap/backup-" + dateString() + ".db3");
  		    FileOutputStream fos = new FileOutputStream(newDb);
  		    FileUtils.copyFile(new FileInputStream(oldDb), fos);
  		    fos.close();
  		}		
  		// Set whenever no IOException was thrown, which includes the case where storage was not
  		// writable and nothing was copied.
  		backedup = true;
  	} catch (IOException e) { if (DEBUG) { e.printStackTrace();}  }
	return backedup;
  }
  
  /**
   * Returns false when the copy fails. The target file is written only when external storage is
   * writable.
   */
  public boolean exportDatabase(String dbPath) throws IOException {
  	File oldDb;
	if (MainMap.PRO) oldDb = new File(DB_PRO_FILEPATH);
	else {
		oldDb = mCtx.getDatabasePath(DATABASE_NAME);
	}
	
	// dbPath may point anywhere. Only the gpsmap folder is created, so if dbPath's parent folder
	// does not exist, opening the output stream throws and the method returns false.
	File newDb = new File(dbPath);
	
	if (newDb != null) {
		
  		try {
  			File root = Environment.getExternalStorageDirectory();
  			if (root.canWrite()){
  				File homedir = new File(root + "/gpsmap/");
  		        homedir.mkdirs();
  		        FileOutputStream fos = new FileOutputStream(newDb);
  	  		    FileUtils.copyFile(new FileInputStream(oldDb), fos);
  	  		    fos.close();
  			}		
  		} catch (IOException e) { if (DEBUG) { e.printStackTrace();} return false; }
	}
	
	return true;

  }
  
  /**
   * True when the file starts with SQLite's header. Any other file, opened or attached, makes
   * SQLite's corruption handler delete the app's database.
   */
  private static boolean isSQLiteFile(File file) {
	// Only the first 15 bytes take part in the check. A read that returns fewer bytes leaves the
	// rest of the buffer unfilled, so a file that short fails.
	byte[] header = new byte[16];
	try {
		FileInputStream in = new FileInputStream(file);
		in.read(header);
		in.close();
	} catch (IOException e) { return false; }
	return new String(header).startsWith("SQLite format 3");
  }

  /**
   * The sequence is a forced backup, then copying the source file over the working file, then
   * creating any missing track tables, then converting dates. A file that fails the header check
   * changes nothing.
   */
  public boolean importDatabase(String dbPath) throws IOException {
	boolean imported = false;  
	File oldDb;
  	if (MainMap.PRO) oldDb = new File(DB_PRO_FILEPATH);
	else {
		oldDb = mCtx.getDatabasePath(DATABASE_NAME);
	}
  	
	File newDb = new File(dbPath);
  		
  	// Nothing happens, and false is returned, unless the source file exists and is a SQLite file.
  	if (newDb.exists() && isSQLiteFile(newDb)) {
  		try {
  			// force a backup of the current db before being overwritten
			backupDatabase();
  			
  			
  			File root = Environment.getExternalStorageDirectory();
  			if (root.canWrite()){
  				// Copies the source bytes over the working file; this happens only when external
  				// storage is writable.
  				FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
  				
  				String tableName = "";
  				if (!mDb.isOpen()) { open(); }
  				
  				tableName = TABLE_TRACKS;
  				// Files from before the track tables existed lack them, so they are created here,
  				// as the version upgrade does.
  				if (!isTableExists(tableName)) {
				// Create the table if it doesn't exist
  					mDb.execSQL(TABLE_TRACKS_CREATE);
  				}
  				
  				tableName = TABLE_TRACK_POINTS;
  				if (!isTableExists(tableName)) {
  					// Create the table if it doesn't exist
  					mDb.execSQL(TABLE_TRACK_POINTS_CREATE);					
  				}
  				
  				// ISO strings already present fail the first pattern in isoFormatDate, parse with
  				// the second, and are written back in that same pattern.
  				migrateDatesToISO();
  			}
  			// Set whenever no IOException was thrown, even when storage was not writable and the
  			// file was not replaced.
  			imported = true;
  		} catch (IOException e) { if (DEBUG) { e.printStackTrace();}  }
  	}
	return imported;
  }
    
  public boolean validFlag(Integer flag) {
  	// Valid if within the flag range
	  boolean valid = true;
	  // The upper bound is the highest icon value in flags, not the highest flag id. With a
	  // maximum icon of 12, values 1 to 12 pass and 0 or 13 fail.
	  if ((flag > maxImagesIcon()) || (flag < 1)) {
		  valid = false;
	  }
	  return valid;
  }

  // returns true if a good latitude 
  public static boolean validLat(String lat) {
  	// "45.5" and "-90" pass, "91" fails on range, and "abc" or null fail because parseDouble
  	// throws.
  	boolean valid = false;
  	Double dLat;
  	
  	try {
  		dLat = Double.parseDouble(lat); // test latitude 
  		} catch (Exception e) {
  			if (DEBUG) Log.d("Invalid data","latitude not a double number");
  			return valid;
  		}
  	
  	if( Math.abs(dLat) > 90) { // latitude too large or small
  		if (DEBUG) Log.d("Invalid data","latitude to large or small");
  	} else valid = true;		// good so far
  	
  	return valid;
  }
  
  // returns true if a good longitude 
  public static boolean validLong(String lng) {
  	// Same rule as validLat with a bound of 180: "-180" passes and "180.1" fails.
  	boolean valid = false;
  	Double dLong;
  	
  	try {
  		dLong = Double.parseDouble(lng); // test longitude 
  		} catch (Exception e) {
  			if (DEBUG) Log.d("Invalid data","longitude not a double number");
  			return valid;
  		}
  	
  	if( Math.abs(dLong) > 180) { // longitude too large or small
  		if (DEBUG) Log.d("Invalid data","longitude to large or small");
  	} else valid =  true;		// good so far
  	
  	return valid;
  }
  
  // returns true if a good altitude
  public boolean validAltitude(String altitude) {
  	// Any text that parses as a double passes; altitude has no range check.
  	boolean valid = false;
  	Double dAltitude;
  	
  	try {
  		dAltitude = Double.parseDouble(altitude); // test altitude 
  		valid = true;
  	} catch (Exception e) {
  			if (DEBUG) Log.d("Invalid data","Altitude not a double number");
  	}
  	
  	return valid;
  }
  
  public DataBase open() throws SQLException {
	// Each call builds a new helper and replaces both static handles. The first writable open runs
	// onCreate or onUpgrade as the stored version requires.
	mDbHelper = new DatabaseHelper(mCtx);
  	mDb = mDbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
  	mDbHelper.close();
  	mDb.close();
  }

	/**
	 * A copy of the current file is attempted first, and its failure is ignored. Then all five
	 * data tables are dropped and recreated empty.
	 */
	public boolean resetDb() {
    	// Uses the same copy name pattern as mergeDatabase, gpsmap plus dateString() plus .db3.
    	File oldDb;
  		if (MainMap.PRO) oldDb = new File(DB_PRO_FILEPATH);
  		else {
  			oldDb = mCtx.getDatabasePath(DATABASE_NAME);
  		}
  	  	
  	  	try {
  	  		File root = Environment.getExternalStorageDirectory();
  	  		if (root.canWrite()){
  	  			File homedir = new File(root + "/gpsmap/");
  	  			String filename = homedir.toString() + "/" + "gpsmap" + dateString() + ".db3";
  	  			
  	  			homedir.mkdirs();
  	  			
  	  			FileUtils.copyFile(new FileInputStream(oldDb), new FileOutputStream(filename));
  	  		}		
  	  	} catch (IOException e) { if (DEBUG) { e.printStackTrace();}  }
  	  	
  		boolean reset = false;
  		// blow away the existing database
  		try {
  				// The imagesmap and flagsmap tables are not part of the reset.
  				mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
  				mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_FLAGS + ";");
  	    		mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_POINTS + ";");
  	    		mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKS + ";");
  	    		mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACK_POINTS + ";");
  		    		    		
  		    	// Create the tables
  		    	mDb.execSQL(TABLE_POINTS_CREATE);
  		    	mDb.execSQL(TABLE_FLAGS_CREATE);
  		    	mDb.execSQL(TABLE_IMAGES_CREATE);
  		    	mDb.execSQL(TABLE_TRACKS_CREATE);
  		    	mDb.execSQL(TABLE_TRACK_POINTS_CREATE);
  	     
  		    	// Reached only if every statement succeeded. An exception in the middle returns
  		    	// false and leaves the tables already dropped gone.
  		    	reset = true;
  		    	
  		} catch(Exception e) {
  		}
  		
  	return reset;
  }
	
  // take a stored date and format it as an iso date
  public static String isoFormatDate(String when) {
		// The value is tried first against this pattern, then against the ISO output pattern, then
		// against a pattern with a one-digit month. Text that fits none of them becomes the
		// current time.
		SimpleDateFormat formatIn = new SimpleDateFormat("MM/dd/yyyy' 'HH:mm:ss", Locale.getDefault());
		SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'", Locale.getDefault());
		SimpleDateFormat formatIn1 = null;
		Date whenDate;	    
		try {
			whenDate = formatIn.parse(when);
	    } catch (ParseException pe)   {
	    	formatIn1 = new SimpleDateFormat("M/dd/yyyy' 'HH:mm:ss", Locale.getDefault());
		    try {
	    		whenDate = formatOut.parse(when);
		    } catch (ParseException pe1) {
				try {
		    			whenDate = formatIn1.parse(when);
				} catch (ParseException pe2) {
					Calendar cal = new GregorianCalendar();
					whenDate = cal.getTime();
				}
		    }
	    }
	    
	  
		// check old dates
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(whenDate);
	    int year = cal.get(Calendar.YEAR);
	        
	    // Adding 1900 only matters for a parsed year below 100. A stored two-digit year 98, read
	    // literally by yyyy, becomes 1998, and a year 5 becomes 1905.
	    if (year+1900 < 2000) {
	    	Log.i("YEAR",String.valueOf(year));
	    	cal.set(Calendar.YEAR, year+1900);
	    }
		
		// The offset written is the device's default time zone, whatever zone the parsed value
		// came from.
		return formatOut.format(cal.getTime());
	}  
  
  /**
   * The cast throws for any Drawable that is not a BitmapDrawable. PNG is lossless, so the quality
   * argument of 100 has no effect.
   */
  public byte[] byteDrawable(Drawable d) {
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	((BitmapDrawable) d).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
    	byte[] bitmapdata = stream.toByteArray();
    	return bitmapdata;
  }

  /**
   * Static and reads the shared mDb. MAX over an empty flags table gives NULL, which reads as 0,
   * so validFlag then rejects every value.
   */
  public static int maxImagesIcon () {
		String sql = "SELECT MAX(" + KEY_ICON + ") FROM " + TABLE_FLAGS;
		
		Cursor maxCursor = mDb.rawQuery(sql, null);
		int max = 0;
		if (maxCursor != null) { if (maxCursor.moveToFirst()) { max = maxCursor.getInt(0); } }
		
		maxCursor.close();
		return max;
  }
  
  /**
   * Deletes only the image row. Flags whose icon pointed at it stay, and the left joins below then
   * return a NULL blob for them.
   */
  public boolean deleteImage(long oldId) {
	  return mDb.delete(TABLE_IMAGES, KEY_ROWID + "=" + oldId, null) > 0;  
  }
  
  public boolean deleteFlagByIcon(long oldId) {
	  // Removes every flag that uses this icon, not a single flag.
	  return mDb.delete(TABLE_FLAGS, KEY_ICON + "=" + oldId, null) > 0;  
  }
  
  /**
   * Because hash is unique, the result is 0 or 1.
   */
  public int countImagesBlob (String blobString) {
	String sql = "SELECT " + KEY_HASH + " FROM " + TABLE_IMAGES + " WHERE " + KEY_HASH + " = ?";
	Cursor totalCursor = mDb.rawQuery(sql, new String[] {String.valueOf(blobString)});
	int total = 0;
	if (totalCursor != null) {
		total = totalCursor.getCount();
	}
	totalCursor.close();
	return total;
  }
  
  /**
   * _id is a primary key, so mapping the same incoming id twice in one merge makes insert return
   * -1.
   */
  public long createImagesMap(long id, long old_id)
  {
	ContentValues initialValues = new ContentValues();
	initialValues.put(KEY_ROWID, id);
	initialValues.put(KEY_ROWID_OLD, old_id);

	long result = mDb.insert(TABLE_IMAGESMAP, null, initialValues);
	return result;
  }
  
  public long createFlagsMap(long id, long old_id)
  {
	ContentValues initialValues = new ContentValues();
	initialValues.put(KEY_ROWID, id);
	initialValues.put(KEY_ROWID_OLD, old_id);

	long result = mDb.insert(TABLE_FLAGSMAP, null, initialValues);
	initialValues.clear();
	return result;
  }
  
  /**
   * Stores the image under an explicit _id equal to icon and leaves hash NULL. An existing row
   * with that id makes insert return -1.
   */
  public long createImagesImage(byte[] imageblob, Integer icon)
  {
	ContentValues initialValues = new ContentValues();
	initialValues.put(KEY_IMAGE, imageblob);
	initialValues.put(KEY_ROWID, icon);
	initialValues.put(KEY_DISPLAY, 1);

	long result = mDb.insert(TABLE_IMAGES, null, initialValues);
	return result;
  }
  
  /**
   * Returns the new autoincrement id, or -1 when the row is refused, for example because the hash
   * already exists.
   */
  public long createImages(byte[] imageblob, String hash, String name, String path)
  {
	ContentValues initialValues = new ContentValues();
	initialValues.put(KEY_IMAGE, imageblob);
	initialValues.put(KEY_HASH, hash);
	initialValues.put(KEY_NAME, name);
	initialValues.put(KEY_PATH, path);
	initialValues.put(KEY_DISPLAY, 1);

	long result = mDb.insert(TABLE_IMAGES, null, initialValues);
	return result;
  }
  
  /**
   * The cursor comes back positioned on its first row. When no row matches, it is empty, and the
   * caller must check its count and close it.
   */
  public Cursor fetchImage(Long image) throws SQLException {

  	Cursor mCursor =
              mDb.query(true, TABLE_IMAGES, new String[] {KEY_ROWID,
              		KEY_NAME, KEY_IMAGE, KEY_PATH}, KEY_ROWID + "=" + image, null,
              		null, null, null, null);
          if (mCursor != null) {
              mCursor.moveToFirst();
          }
          return mCursor;
      }


  
  /**
   * The Long and Integer overloads run the same query; the argument is pasted into the WHERE
   * clause as text.
   */
  public Cursor fetchImagesImage(Long icon) throws SQLException {

	  	Cursor mCursor =
                mDb.query(true, TABLE_IMAGES, new String[] {KEY_ROWID,
                		KEY_IMAGE}, KEY_ROWID + "=" + icon, null,
                		null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;
        }
  
  public Cursor fetchImagesImage(Integer icon) throws SQLException {

	  	Cursor mCursor =
              mDb.query(true, TABLE_IMAGES, new String[] {KEY_ROWID,
              		KEY_IMAGE}, KEY_ROWID + "=" + icon, null,
              		null, null, null, null);
          if (mCursor != null) {
              mCursor.moveToFirst();
          }
          return mCursor;
      }
  
  public Cursor fetchImagesPath(long rowId) throws SQLException {

	 Cursor mCursor = mDb.query(true, TABLE_IMAGES, new String[] {KEY_ROWID,
                		KEY_PATH}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
           if (mCursor != null) {
               mCursor.moveToFirst();
           }
           return mCursor;
      }

  /**
   * Returns the flag's name and icon; the icon is an images _id that can be passed to
   * fetchImagesImage.
   */
  public Cursor fetchFlagImage(long rowId) throws SQLException {
	  
	  Cursor mCursor = mDb.query(true, TABLE_FLAGS, new String[] {KEY_ROWID,
          		KEY_NAME, KEY_ICON}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
	  if (mCursor != null) {
	          mCursor.moveToFirst();
	  }
	  return mCursor;
  }
  
  /**
   * Returns "" when no flag has this id.
   */
  public String getMarkerName(Long rowId){
	   String sql = "SELECT " + TABLE_FLAGS + "." + KEY_NAME + " FROM " + TABLE_FLAGS + " WHERE " + TABLE_FLAGS + "." + KEY_ROWID + "=?";
	   Cursor nameCursor = mDb.rawQuery(sql, new String[]{String.valueOf(rowId)});
	   String name = "";
	   if (nameCursor.moveToFirst()) name = nameCursor.getString(0);
	   nameCursor.close();
	   return name; 
  }
  
  /**
   * Returns 0 when no flag has this id.
   */
  public int getMarkerIcon(Long rowId){
	  String sql = "SELECT " + TABLE_FLAGS + "." + KEY_ICON + " FROM " + TABLE_FLAGS + " WHERE " + TABLE_FLAGS + "." + KEY_ROWID + "=?";
	  Cursor iconCursor = mDb.rawQuery(sql, new String[]{String.valueOf(rowId)});
	  int icon = 0;
	  if (iconCursor.moveToFirst()) icon = iconCursor.getInt(0);
	  iconCursor.close();
	  return icon; 
  }
  
  /**
   * The outer join keeps flags whose icon has no image row, with a NULL imageblob.
   */
  public Cursor fetchImagesList() throws SQLException {
	String sql = "SELECT " + TABLE_FLAGS + "." + KEY_ROWID + ", " + TABLE_FLAGS + "." + KEY_NAME + ", " + TABLE_FLAGS + "." + KEY_ICON + ", " + TABLE_IMAGES + "." + KEY_IMAGE + " FROM " + TABLE_FLAGS + " LEFT OUTER JOIN " + TABLE_IMAGES + " ON " + TABLE_FLAGS + "." + KEY_ICON + "=" + TABLE_IMAGES + "._id";
	  
  	  Cursor mCursor = mDb.rawQuery(sql, null);
      if (mCursor != null) {
          mCursor.moveToFirst();
      }
      return mCursor;
  }
  
  /**
   * Newest flags come first. The join only matches images; no image column is selected.
   */
  public Cursor fetchDialogMarkersListLite() throws SQLException {
	  String sql = "SELECT " + TABLE_FLAGS + "." + KEY_ROWID + ", " + TABLE_FLAGS + "." + KEY_NAME + ", " + TABLE_FLAGS + "." + KEY_ICON + " FROM " + TABLE_FLAGS + " LEFT OUTER JOIN " + TABLE_IMAGES + " ON " + TABLE_FLAGS + "." + KEY_ICON + "=" + TABLE_IMAGES + "." + KEY_ROWID + " ORDER BY " + TABLE_FLAGS + "." + KEY_ROWID + " DESC";
	  
  	  Cursor mCursor = mDb.rawQuery(sql, null);
	  
      if (mCursor != null) {
          mCursor.moveToFirst();
      }
      return mCursor;
  }
  
  public Cursor fetchDialogMarkersList() throws SQLException {
	  String sql = "SELECT " + TABLE_FLAGS + "." + KEY_ROWID + ", " + TABLE_FLAGS + "." + KEY_NAME + ", " + TABLE_FLAGS + "." + KEY_ICON + ", " + TABLE_IMAGES + "." + KEY_IMAGE + " FROM " + TABLE_FLAGS + " LEFT OUTER JOIN " + TABLE_IMAGES + " ON " + TABLE_FLAGS + "." + KEY_ICON + "=" + TABLE_IMAGES + "." + KEY_ROWID + " ORDER BY " + TABLE_FLAGS + "." + KEY_ROWID + " DESC";
	  
    	  Cursor mCursor = mDb.rawQuery(sql, null);
	  
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
  
  /**
   * Newest images come first, and every image row is listed, whether or not any flag uses it.
   */
  public Cursor fetchDialogImagesListLite() throws SQLException {
	  String sql = "SELECT " + TABLE_IMAGES + "." + KEY_ROWID + ", " + TABLE_IMAGES + "." + KEY_NAME + " FROM " + TABLE_IMAGES + " ORDER BY " + KEY_ROWID + " DESC ";	
      
	  Cursor mCursor = mDb.rawQuery(sql, null);
      if (mCursor != null) {
          mCursor.moveToFirst();
      }
      return mCursor;	
  }
  
  public Cursor fetchDialogImagesList() throws SQLException {
      String sql = "SELECT " + TABLE_IMAGES + "." + KEY_ROWID + ", " + TABLE_IMAGES + "." + KEY_NAME + ", " + TABLE_IMAGES + "." + KEY_IMAGE + " FROM " + TABLE_IMAGES + " ORDER BY " + KEY_ROWID + " DESC ";	
      
	  Cursor mCursor = mDb.rawQuery(sql, null);
      if (mCursor != null) {
          mCursor.moveToFirst();
      }
      return mCursor;	
  }
  
  /**
   * Oldest image first, with a blob for each row.
   */
  public Cursor fetchImageBlobs() throws SQLException {
	    String sql = "SELECT "+ TABLE_IMAGES + "." + KEY_ROWID + ", " + TABLE_IMAGES + "." + KEY_IMAGE +  " FROM " + TABLE_IMAGES + " ORDER BY " + TABLE_IMAGES + "." + KEY_ROWID + " " + "ASC ";	

		  Cursor mCursor = mDb.rawQuery(sql, null);
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	        return mCursor;	
	}
  
  public Cursor fetchImageBlob(long mRowId) throws SQLException {
	    String sql = "SELECT "+ TABLE_IMAGES + "." + KEY_ROWID + ", " + TABLE_IMAGES + "." + KEY_IMAGE +  " FROM " + TABLE_IMAGES + " WHERE " + TABLE_IMAGES + "." + KEY_ROWID + "=" + String.valueOf(mRowId);
		  Cursor mCursor = mDb.rawQuery(sql, null);
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	        return mCursor;	
	}
  
  public Cursor fetchImageListImages() throws SQLException {
	    // There is one row per flag, not per image: an image shared by two flags appears twice,
	    // and a flag with no image gives a NULL id and blob.
	    String sql = "SELECT "+ TABLE_IMAGES + "." + KEY_ROWID + ", " + TABLE_IMAGES + "." + KEY_IMAGE + " FROM " + TABLE_FLAGS + " LEFT OUTER JOIN " + TABLE_IMAGES + " ON " + TABLE_FLAGS + "." + KEY_ICON + "=" + TABLE_IMAGES + "." + KEY_ROWID + " ORDER BY " + TABLE_IMAGES + "." + KEY_ROWID + " " + "DESC ";	

	  Cursor mCursor = mDb.rawQuery(sql, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;	
	}

  public Cursor fetchAllImages() throws SQLException {
	  	
      Cursor mCursor =
              mDb.query(true, TABLE_IMAGES, new String[] {KEY_ROWID}, null, null,
              null, null, null, null);
          if (mCursor != null) {
              mCursor.moveToFirst();
          }
          return mCursor;
	  
  }

  /**
   * The hash is bound as a blob here, while updateOldImages and createImages bind it as text. In
   * SQLite a blob never compares equal to text, so string lookups by hash do not find blob hashes.
   */
  public boolean updateImages (long rowId, byte[] imageblob, byte[] hash, String name, String path) {
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_IMAGE, imageblob);
      initialValues.put(KEY_HASH, hash);
      initialValues.put(KEY_NAME, name);
      initialValues.put(KEY_PATH, path);

      return mDb.update(TABLE_IMAGES, initialValues, KEY_ROWID + "=" + rowId, null) > 0;
	}
  
  public boolean updateOldImages (long rowId, byte[] imageblob, String hash, String name, String path) {
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_IMAGE, imageblob);
      initialValues.put(KEY_HASH, hash);
      initialValues.put(KEY_NAME, name);
      initialValues.put(KEY_PATH, path);

      return mDb.update(TABLE_IMAGES, initialValues, KEY_ROWID + "=" + rowId, null) > 0;
	}
  
  public boolean updateImagesDisplay(Long icon, Boolean display) {
		ContentValues args = new ContentValues();
		// A Boolean value is stored as 1 or 0, which the display = 1 tests elsewhere compare
		// against.
		args.put(KEY_DISPLAY, display);
		return mDb.update(TABLE_IMAGES, args, KEY_ROWID + "=" + icon.intValue(), null) > 0;
	}

  // create the flag and return the id
  public long createFlag(String name, String nickname,  Boolean display, Integer icon) {
	  // check that an identical flag does not already exist
	  
	  String sql = "SELECT " + KEY_ROWID + ", " + KEY_NAME + ", " + KEY_NICKNAME + ", " + KEY_ICON + " FROM " + TABLE_FLAGS + " WHERE (" + KEY_NAME + " = ? AND " + KEY_NICKNAME + " = ? AND " + KEY_ICON + " = " + icon + ")" ;
	  
	  // An existing flag with the same name, nickname and icon is reused, so repeated calls with
	  // the same values return one id rather than adding rows.
	  Cursor mCursor = mDb.rawQuery(sql , new String[] {String.valueOf(name), String.valueOf(nickname)});
	  
	  if (mCursor != null) {
		  if (mCursor.moveToFirst()) {
			  long flagId = mCursor.getLong(0);
			  mCursor.close();
			  return flagId;
		  }
		  mCursor.close();
	  }
	  
	  // no existing identical flag
	  long flagId = 0;
	  ContentValues initialValues = new ContentValues();
	  initialValues.put(KEY_NAME, name);
	  initialValues.put(KEY_NICKNAME, nickname);
	  initialValues.put(KEY_DISPLAY, display);
	  initialValues.put(KEY_ICON, icon);

	  // Returns the new row id, or -1 when the insert is refused.
	  flagId = mDb.insert(TABLE_FLAGS, null, initialValues);
	  return flagId;
  }
  
  public Cursor fetchFlag(long rowId) throws SQLException {
	  	
      Cursor mCursor =
              mDb.query(true, TABLE_FLAGS, new String[] {KEY_ROWID,
              		KEY_NAME, KEY_NICKNAME, KEY_DISPLAY, KEY_ICON}, KEY_ROWID + "=" + rowId, null,
              		null, null, null, null);
          if (mCursor != null) {
              mCursor.moveToFirst();
          }
          return mCursor;
      }
  
  /**
   * Moves every flag that used oldImage over to newImage.
   */
  public boolean updateMarkersImage (Long oldImage, Integer newImage) {
      ContentValues args = new ContentValues();
      args.put(KEY_ICON, newImage);
      return mDb.update(TABLE_FLAGS, args, KEY_ICON + "=" + oldImage, null) > 0;

	}
  
  public boolean updateFlag(long rowId, String name, String nickname, Boolean display, Integer icon) {
      ContentValues args = new ContentValues();
      args.put(KEY_NAME, name);
      args.put(KEY_NICKNAME, nickname);
      args.put(KEY_DISPLAY, display);
      args.put(KEY_ICON, icon);

      return mDb.update(TABLE_FLAGS, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
  
  public boolean updateFlag(long rowId, Integer icon) {
      ContentValues args = new ContentValues();
      args.put(KEY_ICON, icon);

      return mDb.update(TABLE_FLAGS, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
  
  public Cursor fetchTotalFlags() {
	  return mDb.query(TABLE_FLAGS, new String[] {KEY_ROWID},
              null, null, null, null, null);
  }
  
  /**
   * Returns the ids of all flags whose icon is this image, so the caller can reassign or delete
   * them before removing the image.
   */
  public Cursor findMarkersForImage(Long imageId) {
	  return mDb.query(TABLE_FLAGS, new String[] {KEY_ROWID},
              KEY_ICON + "=" + imageId.toString(), null, null, null, null);
  }
  public Cursor findImageForMarker(Long markerId) {
	  return mDb.query(TABLE_FLAGS, new String[] {KEY_ICON},
              KEY_ROWID + "=" + markerId.toString(), null, null, null, null);
  }

  /**
   * The where text is passed through as raw SQL; null returns every point.
   */
  public Cursor fetchTotalPlacemarkFlags(String where) {
	  return mDb.query(TABLE_POINTS, new String[] {KEY_ROWID},
              where, null, null, null, null);
  }
  
  public Cursor fetchAllFlagMarkers() {
	   String sql = "SELECT " + TABLE_FLAGS + "." + KEY_ROWID + ", " + KEY_NAME + ", " + KEY_NICKNAME + ", " + KEY_DISPLAY + ", " + KEY_ICON + ", " + KEY_IMAGE + " FROM " + TABLE_FLAGS + " LEFT OUTER JOIN " + TABLE_IMAGES + " ON " + TABLE_FLAGS + "." + KEY_ICON + "=" + TABLE_IMAGES + "._id";
	   Cursor sqlCursor = mDb.rawQuery(sql, null);   
	   return sqlCursor;
  }
  
  public Cursor fetchFlagMarker(Integer flag) {
	  // get the flag marker details
	  String sql = "SELECT " + TABLE_FLAGS + "." + KEY_ROWID + ", " + TABLE_FLAGS + "." + KEY_NAME + ", " + KEY_NICKNAME + ", " + TABLE_FLAGS + "." + KEY_DISPLAY + ", " + KEY_ICON + ", " + KEY_IMAGE + " FROM " + TABLE_FLAGS + " LEFT OUTER JOIN " + TABLE_IMAGES + " ON " + TABLE_FLAGS + "." + KEY_ICON + "=" + TABLE_IMAGES + "._id" + " WHERE " + TABLE_FLAGS + "." + KEY_ROWID + " = " + flag;
	   // Columns are qualified with flags because images also has name and display columns. The
	   // method returns null rather than an empty cursor when no flag has this id.
	   Cursor sqlCursor = mDb.rawQuery(sql, null);
	   
	   if (!sqlCursor.moveToFirst()) sqlCursor = null;
	
	   return sqlCursor;
  }
  
  public Cursor fetchAllFlags() {
	  return mDb.query(TABLE_FLAGS, new String[] {KEY_ROWID,
              KEY_NAME, KEY_NICKNAME, KEY_DISPLAY, KEY_ICON},
              null, null, null, null, null);

  }
  
  /**
   * Returns every flag row with its display value; no filter is applied here.
   */
  public Cursor fetchAllDisplayedFlags() {
	  return mDb.query(TABLE_FLAGS, new String[] {KEY_ROWID, KEY_DISPLAY, KEY_ICON},
              null, null, null, null, null);

  }
  
  public Cursor fetchAllFlagsDesc() {
	  return mDb.query(TABLE_FLAGS, new String[] {KEY_ROWID,
              KEY_NAME, KEY_NICKNAME, KEY_DISPLAY, KEY_ICON},
              null, null, null, null, KEY_ROWID + " DESC");

  }
  
  public int totalFlagType (Integer flag) {
	// The id is pasted into the clause, so the count is of points whose flag column equals it
	// exactly.
	String where = KEY_FLAG + " = " + flag.toString();
	
	Cursor totalCursor = mDb.query(TABLE_POINTS, new String[] {KEY_ROWID}, where, null, null, null, null);
	
	int total = 0;
	if (totalCursor != null) {
		total = totalCursor.getCount();
	}
	totalCursor.close();
	return total;
  }
  
  public Cursor totalFlagTypeByFlag () {
	// Counts points per flag. Points whose flag has no row in flags are grouped under a NULL flag
	// id.
	String sql = "SELECT " + TABLE_FLAGS + "." + KEY_ROWID + ", COUNT(" + TABLE_POINTS + "." + KEY_FLAG + ")" +
	" FROM " + TABLE_POINTS + " LEFT OUTER JOIN " + TABLE_FLAGS + 
	" ON " + TABLE_POINTS + "." + KEY_FLAG + "=" + TABLE_FLAGS + "." + KEY_ROWID + 
	" GROUP BY " + TABLE_FLAGS + "." + KEY_ROWID;

	return mDb.rawQuery(sql, null);
	}
  
  public int totalPlacemarks () {
	String sql = "SELECT COUNT(" + KEY_ROWID + ") FROM " + TABLE_POINTS;
	
	Cursor totalCursor = mDb.rawQuery(sql, null);
	int total = 0;
	
	if (totalCursor.moveToFirst()) {
		total = totalCursor.getInt(0);
	}
	totalCursor.close();
	return total;
  }
  
  /**
   * Sets display on every flag at once. It returns false only when the flags table has no rows.
   */
  public boolean updateFlagDisplayAll(Boolean display) {
		ContentValues args = new ContentValues();
		args.put(KEY_DISPLAY, display);
		
		return mDb.update(TABLE_FLAGS, args, null, null) > 0;
	}
  
  public boolean updateFlagDisplay(Long rowId, Boolean display) {
		ContentValues args = new ContentValues();
		args.put(KEY_DISPLAY, display);
		return mDb.update(TABLE_FLAGS, args, KEY_ROWID + "=" + rowId.intValue(), null) > 0;
  }
  
  public boolean deletePointsByFlag(Long flag){
	  // Deletes every point that uses this flag; deleteMarkerByFlag removes the flag row itself
	  // and leaves its points.
	  return mDb.delete(TABLE_POINTS, KEY_FLAG + "=" + flag, null) > 0;
  }
  
  public boolean deleteMarkerByFlag(Long flag) {
	  return mDb.delete(TABLE_FLAGS, KEY_ROWID + "=" + flag, null) > 0;
     }

  /**
   * Inserts without any checks; createPlacemark is the path that validates first.
   */
  private long createPoint(String title, String body, String longitude, String latitude, String altitude, Integer flag, String date_time){
	    ContentValues cv = new ContentValues();

    	cv.put(KEY_TITLE, title);
    	cv.put(KEY_BODY, body);
    	cv.put(KEY_LONG, longitude);
    	cv.put(KEY_LAT, latitude);
    	cv.put(KEY_ALT, altitude);
    	cv.put(KEY_FLAG, flag);
    	cv.put(KEY_DATE_TIME, date_time);

    	return mDb.insert(TABLE_POINTS, null, cv);
  } 
  
  public long createPlacemark(String title, String body, String longitude, String latitude, 
		  String altitude,Integer flag, String date_time) {
	  
	  	long result = -2;
	  	
	  	// The coordinates arrive as text. Both must parse and stay within ±90 and ±180, or the
	  	// method returns -2 without touching the table.
	  	if (validLat(latitude) && validLong(longitude)) {
	  		if (!validAltitude(altitude)) {
	  			altitude = "0.0"; // fix any bad altitudes
	  		}
	  		
	  			// The duplicate test compares the stored text exactly, so "1.0" and "1.00" count
	  			// as different points.
	  			int record = fetchLatLong(latitude, longitude);
	  			if (record > 0) {
	  				if (DEBUG) Log.d(TAG,"Duplicate latitude and longitude"+ latitude + "," + longitude);
	  				result = DUPLICATE; // -1 as latitude and longitude is the same 
	  			} else {
	  				// no duplicate
	  				result = createPoint(title, body, longitude, latitude, altitude, flag, date_time);
	  			}
	  	} else {
	  		// invalid
	  	}
	  	
	  	return result;
  }

  public boolean deletePlacemark(long rowId){
	  return mDb.delete(TABLE_POINTS, KEY_ROWID + "=" + rowId, null) > 0;
  }
  
  public boolean deleteAllPlacemarks(){
	  // Removes every point but keeps flags, images and tracks, and always reports true.
	  mDb.execSQL("DELETE FROM points");
	  return true;
  } 
  
  public Cursor fetchGeoPoints(){
	  return mDb.query(TABLE_POINTS, new String[]{KEY_ROWID, KEY_TITLE, KEY_LONG, KEY_LAT, KEY_ALT, KEY_FLAG},
              null, null, null, null, null);
  }
  
  public Cursor fetchAlerts() {
	  return mDb.query(TABLE_POINTS, new String[] {KEY_ROWID, KEY_TITLE, KEY_LONG, KEY_LAT, KEY_ALT},
              null, null, null, null, null);

  }
  
  public Cursor fetchDisplayedPlacemarks() {
	  
	  // The inner join leaves out points whose flag row is missing. SELECT * returns the point
	  // columns and then the flag columns, so _id appears twice.
	  String sql = "SELECT * FROM " + TABLE_POINTS + " JOIN " + TABLE_FLAGS + " ON " + TABLE_POINTS + "." + KEY_FLAG + "=" + TABLE_FLAGS + "._id" + " WHERE " + TABLE_FLAGS + "." + KEY_DISPLAY + "=1";
	  
	  return mDb.rawQuery(sql, null);
	  
  }
  
  public Cursor fetchAllPlacemarks() {
	  return mDb.query(TABLE_POINTS, new String[] {KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_LONG, KEY_LAT, KEY_ALT, KEY_FLAG, KEY_DATE_TIME},
              null, null, null, null, null);

  }
  public Cursor fetchPlacemarksWhere(String where) {
	  return mDb.query(TABLE_POINTS, new String[] {KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_LONG, KEY_LAT, KEY_ALT, KEY_FLAG, KEY_DATE_TIME},
              where, null, null, null, null);
  }
  
  /**
   * Unlike fetchPlacemark, this leaves the cursor before its first row, so the caller must move
   * it.
   */
  public Cursor fetchPlacemarkFlag(long rowId) throws SQLException {

      Cursor mCursor =

              mDb.query(true, TABLE_POINTS, new String[] {KEY_FLAG}, KEY_ROWID +
              		"=" + rowId, null,
                      null, null, null, null);
          
          return mCursor;

      }
  
  public Cursor fetchPlacemark(long rowId) throws SQLException {

      Cursor mCursor =

              mDb.query(true, TABLE_POINTS, new String[] {KEY_ROWID, KEY_TITLE,
              		KEY_BODY, KEY_LONG, KEY_LAT, KEY_ALT, KEY_FLAG, KEY_DATE_TIME}, KEY_ROWID +
              		"=" + rowId, null,
                      null, null, null, null);
          if (mCursor != null) {
              mCursor.moveToFirst();
          }
          return mCursor;

      }
  
  public int fetchLatLong(String lat, String lng) throws SQLException {
	  // Both values are bound as text and compared with the text columns. If the query throws, the
	  // count stays 0.
	  String sql = "SELECT COUNT(" + KEY_ROWID + ") FROM POINTS "+
	  " WHERE (" + KEY_LAT + "=? AND " +KEY_LONG +"=?)";
	  Cursor mCursor = null;
	  int count = 0;
	  
	  try {
		    mCursor = mDb.rawQuery(sql, new String[] {String.valueOf(lat), String.valueOf(lng)});
	  } catch (Exception e) { e.printStackTrace(); }
		  
	  if(mCursor != null) {
		  if (mCursor.moveToFirst()) {
			 count = mCursor.getInt(0);  
		  }
	  }
	  
	  if (DEBUG) Log.d("LATLONG", sql + " " + mCursor.toString());
	  if(mCursor != null)  mCursor.close();
	  
      return count;
  }
  
  /**
   * Like fetchLatLong, but the date_time text must match too.
   */
  public int fetchLatLongDate(String lat, String lng, String date_time) throws SQLException {
	  String sql = "SELECT COUNT(" + KEY_ROWID + ") FROM POINTS "+
	  " WHERE ("+ KEY_DATE_TIME+ "=? AND "+KEY_LAT + "=? AND " +KEY_LONG +"=?)";
	  Cursor mCursor = null;
	  int count = 0;
	  
	  try {
		    mCursor = mDb.rawQuery(sql, new String[] {String.valueOf(date_time), String.valueOf(lat), String.valueOf(lng)});
	  } catch (Exception e) { e.printStackTrace(); }
		  
	  if(mCursor != null) {
		  if (mCursor.moveToFirst()) {
			 count = mCursor.getInt(0);  
		  }
	  }
	  
	  if (DEBUG) Log.d("LATLONG", sql + " " + mCursor.toString());
	  if(mCursor != null)  mCursor.close();
	  
      return count;
  }
  
  /**
   * Returns the id of the first matching point, or 0 when none matches.
   */
  public long fetchLatLongId(String lat, String lng) throws SQLException {
	  String sql = "SELECT " + KEY_ROWID + " FROM POINTS "+
	  " WHERE (" + KEY_LAT + "=? AND " +KEY_LONG +"=?)";
	  
	  long id = 0;

	  Cursor mCursor = mDb.rawQuery(sql, new String[] {String.valueOf(lat), String.valueOf(lng)});
	  if (mCursor.moveToFirst()) {
		  id = mCursor.getInt(0);  
	  }
	  
	  if (DEBUG) Log.d("LATLONG", sql + " " + mCursor.toString());
	  mCursor.close();
	  
      return id;
  }
  
  /**
   * The altitude is written as given, with no validation.
   */
  public boolean updatePlacemarkAlt(long rowId, String altitude) {
      ContentValues args = new ContentValues();
      args.put(KEY_ALT, altitude);
      return mDb.update(TABLE_POINTS, args, KEY_ROWID + "=" + rowId, null) > 0;

	}
  
  /**
   * The WHERE clause matches on the flag column, so every point whose flag equals oldFlag gets the
   * new flag.
   */
  public boolean updatePlacemarkMarker(long oldFlag, Integer flag) {
	  ContentValues args = new ContentValues();
      args.put(KEY_FLAG, flag);
      return mDb.update(TABLE_POINTS, args, KEY_FLAG + "=" + oldFlag, null) > 0;

	}
  
  public boolean updatePlacemarkLatLong(long rowId, String longitude, String latitude) {
	  
	  	boolean updated = false;
	  	
	  	ContentValues args = new ContentValues();
	    	
		// Returns false both for invalid coordinates and when no row has this id.
		if (validLat(latitude) && validLong(longitude)) {
			
			args.put(KEY_LONG, longitude);
			args.put(KEY_LAT, latitude);

			if ( mDb.update(TABLE_POINTS, args, KEY_ROWID + "=" + rowId, null) > 0) {
				updated = true;
			}
		} else {
			// invalid latitude or longitude
		}
		return updated;
	} 
  
  public boolean updatePlacemarkLatLongAlt(long rowId, String longitude, String latitude, String altitude) {
	  
	  	boolean updated = false;
	  	
	  	ContentValues args = new ContentValues();
	    	
		if (validLat(latitude) && validLong(longitude)) {
			
			args.put(KEY_LONG, longitude);
			args.put(KEY_LAT, latitude);
			// Only latitude and longitude are validated; altitude is written as given.
			args.put(KEY_ALT, altitude);

			if ( mDb.update(TABLE_POINTS, args, KEY_ROWID + "=" + rowId, null) > 0) {
				updated = true;
			}
		} else {
			// invalid latitude or longitude
		}
		return updated;
	} 
  
  public boolean updatePlacemarkLatLongAltBody(long rowId, String longitude, String latitude, String altitude, String body) {
	  
	  	// Nothing is validated here; all four values are written as given.
	  	ContentValues args = new ContentValues();
	    	
			args.put(KEY_LONG, longitude);
			args.put(KEY_LAT, latitude);
			args.put(KEY_ALT, altitude);
			args.put(KEY_BODY, body);
			
			return mDb.update(TABLE_POINTS, args, KEY_ROWID + "=" + rowId, null) > 0;
	} 
  
  public boolean updatePlacemarkLatLongAltBodyTitle(long rowId, String longitude, String latitude, String altitude, String body, String title) {
	  	ContentValues args = new ContentValues();
	        
			args.put(KEY_LONG, longitude);
			args.put(KEY_LAT, latitude);
			args.put(KEY_ALT, altitude);
			args.put(KEY_BODY, body);
			args.put(KEY_TITLE, title);
			
			return mDb.update(TABLE_POINTS, args, KEY_ROWID + "=" + rowId, null) > 0;
	} 
  
  public boolean updatePlacemark(long rowId, String title, String body, String longitude, String latitude, String altitude, Integer flag, String date_time) {
	  
	  	boolean updated = false;
	  
	  	ContentValues args = new ContentValues();
	    	
		// Same coordinate rule as createPlacemark, but there is no duplicate check and altitude is
		// not corrected.
		if (validLat(latitude) && validLong(longitude)) {
			args.put(KEY_TITLE, title);
			args.put(KEY_BODY, body);
			args.put(KEY_LONG, longitude);
			args.put(KEY_LAT, latitude);
			args.put(KEY_ALT, altitude);
			args.put(KEY_FLAG, flag);
			args.put(KEY_DATE_TIME, date_time);

			if ( mDb.update(TABLE_POINTS, args, KEY_ROWID + "=" + rowId, null) > 0) {
				updated = true;
			}
		}
		return updated;
	} 

  public boolean updateAlert(long rowId, Boolean alert, Integer alert_radius) {
      ContentValues args = new ContentValues();

      return mDb.update(TABLE_POINTS, args,
          KEY_ROWID + "=" + rowId, null) > 0;
  }
  
  public boolean clearAllAlerts() {
      ContentValues args = new ContentValues();
      
      return mDb.update(TABLE_POINTS, args,
          null, null) > 0;
  }
  
  public Cursor fetchAlert(long rowId) throws SQLException {

      Cursor mCursor =

              mDb.query(true, TABLE_POINTS, new String[] {KEY_ROWID, KEY_TITLE,
              		KEY_LONG, KEY_LAT}, KEY_ROWID +
              		"=" + rowId, null,
                      null, null, null, null);
          if (mCursor != null) {
              mCursor.moveToFirst();
          }
          return mCursor;

      }
  
  public Cursor fetchTitle(String key) {
	  // key is used as the LIKE pattern itself, so the caller adds any % wildcards. SQLite's LIKE
	  // ignores case for ASCII letters.
	  return mDb.query(TABLE_POINTS, new String[] {KEY_ROWID, KEY_TITLE},
          KEY_TITLE + " " + "LIKE" + " ?", new String[] {String.valueOf(key)}, null, null, null);
}
  
  public Cursor fetchPlacemarkTitles() {
	  // Ordering by lower(title) sorts regardless of case.
	  String sql = "SELECT " + KEY_ROWID +", " + KEY_TITLE + " FROM " + TABLE_POINTS + " ORDER BY lower(" + KEY_TITLE + ")";
	  return mDb.rawQuery(sql, null);
  }
  
  public Cursor allSorted(String key) {
	  String sql = "";
	 
	  // For "title", the cursor holds _id and title; for the other keys handled below, it holds
	  // _id and body.
	  if ("title".equals(key)) { 
		  sql = "SELECT " + KEY_ROWID + ", " + KEY_TITLE + " FROM " + TABLE_POINTS + " ORDER BY lower(" + KEY_TITLE + ");";
	  }
	  else if ("body".equals(key)) { 
  	  	  sql = "SELECT " + KEY_ROWID + ", " + KEY_BODY + " FROM " + TABLE_POINTS + " ORDER BY lower(" + KEY_BODY + ");";
  	  } 
	  else if (key.equals("latitude") || key.equals("longitude") || key.equals("flag")) {
  	  	  // These three keys give the same query as "body".
  	  	  sql = "SELECT " + KEY_ROWID + ", " + KEY_BODY + " FROM " + TABLE_POINTS + " ORDER BY lower(" + KEY_BODY + ");";
  	  } else  if (key.equals("date_time")) {
	  	  	  // Sorts the raw date_time text; ISO values with the same offset sort in time order.
	  	  	  sql = "SELECT " + KEY_ROWID + ", " + KEY_BODY + " FROM " + TABLE_POINTS + " ORDER BY " + KEY_DATE_TIME + ";";
	  	  }
	  
	  return mDb.rawQuery(sql, null);
  }
  
  public Cursor fetchSortedPlacemarkFlags(String key, String direction, String where) {
	  String keyDirection = "";
	  String orderby = "";
	  String sql = null;
	  
	  // key and direction go straight into the SQL, so callers pass column names and ASC or DESC.
	  keyDirection = key + " " + direction;
	  
	  // SIGNED is no SQLite type name, so the cast takes NUMERIC affinity and keeps fractions.
	  // "9.5" then sorts before "10.1", whereas as text "10.1" comes first.
	  if ((key.equals("latitude") || key.equals("longitude"))) {
		  orderby = "CAST(" + key +  " AS SIGNED) " + direction;
	  
	  } else if (key.equals("flag")) {
		  // For "flag", the order and the key column both use the flag's name rather than its id.
		  key = TABLE_FLAGS + "." + KEY_NAME + " ";
		  orderby = key + direction;
		  sql = "SELECT " + TABLE_POINTS + "." + KEY_ROWID + ", " + KEY_TITLE + ", " + KEY_BODY + ", " + KEY_LAT + ", " + KEY_LONG + ", " + TABLE_FLAGS + "." + KEY_ICON + ", " + KEY_DATE_TIME + ", " + TABLE_FLAGS+ "." + KEY_NAME + " AS key FROM " + TABLE_POINTS + " LEFT OUTER JOIN " + TABLE_FLAGS + " ON " + TABLE_POINTS + "." + KEY_FLAG + "=" + TABLE_FLAGS + "." + KEY_ROWID + " ";
		  
	  } else{
		  orderby = keyDirection;
	  }
	  
	  if (sql == null) {
		  sql = "SELECT " + TABLE_POINTS + "." + KEY_ROWID + ", " + KEY_TITLE + ", " + KEY_BODY + ", " + KEY_LAT + ", " + KEY_LONG + ", " + TABLE_FLAGS + "." + KEY_ICON + ", " + KEY_DATE_TIME + ", " + " " + key + " AS key FROM " + TABLE_POINTS + " LEFT OUTER JOIN " + TABLE_FLAGS + " ON " + TABLE_POINTS + "." + KEY_FLAG + "=" + TABLE_FLAGS + "." + KEY_ROWID + " ";
	  }

	  // A non-empty where is added as raw SQL in parentheses; "" applies no filter.
	  if (where.length() > 0) {
		  sql = sql + "WHERE (" +  where + ") ";
	  }
	  
	  sql = sql + "ORDER BY " + orderby;
	  
	  return mDb.rawQuery(sql,null);
  }
  
  /**
   * latitude, longitude and flag are cast before ordering. date_time sorts as its ISO text, and
   * other keys by their raw column value too.
   */
  public Cursor fetchSortedPlacemarks(String key, String direction) {
	  String keyDirection = "";
	  String orderby = "";
	  
	  keyDirection = key + " " + direction;

	  if ((key.equals("latitude") || key.equals("longitude") || key.equals("flag") )) {
		  orderby = "CAST(" + key +  " AS SIGNED) " + direction;
	  } else if (key.equals("date_time")) {
		  orderby = keyDirection;
	  }
	  else{
		  orderby = keyDirection;
	  }
	  // There is no join here, so for "flag" the key column holds the numeric flag id.
	  String sql = "SELECT " + KEY_ROWID + ", " + KEY_TITLE + ", " + KEY_BODY + ", " + KEY_LAT + ", " + KEY_LONG + ", " + KEY_FLAG + ", " + KEY_DATE_TIME + ", " + " " + key + " AS key FROM " + TABLE_POINTS + " ORDER BY " + orderby;
	  return mDb.rawQuery(sql,null);
  }
  
  public Cursor getMatchingTitles(String constraint) throws SQLException {
	  Cursor cursor=null;
	   try{ 
	    String queryString = "SELECT " + KEY_ROWID + ", " + KEY_TITLE + " FROM " + TABLE_POINTS;    
	    String[] selectionArgs = null;
	      if (constraint!=null){  
	        // With constraint "  Cafe ", the pattern becomes "%cafe%". It is compared with
	        // lower(title), so the match ignores case and finds the text anywhere in the title.
	        String s="%" + constraint.trim().toLowerCase(Locale.getDefault()) + "%";
	        queryString += " WHERE lower(" + KEY_TITLE + ") LIKE ? ORDER BY lower(" + KEY_TITLE + ");";
	        selectionArgs = new String[] {s};
	      }
	      
	      // A null constraint returns every title, with no WHERE and no ORDER BY.
	      cursor = mDb.rawQuery(queryString, selectionArgs);

	      if(cursor!=null){
	        cursor.moveToFirst(); 
	      }
	    }
	    catch (SQLException e) {
	      Log.e("AutoCompleteDbAdapter Error",e.toString());
	      throw e;
	    }
	  
	  return cursor;
  }
  
  public Cursor searchByTokenReturnName(String string) {
    // The string goes unchanged to fetchTitle, so without wildcards it matches only a whole title,
    // ignoring ASCII case.
    return fetchTitle(string);
  } 
	
  private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
            // Also sets the static context, so backupDatabase works even when it is called during
            // an upgrade.
            mCtx = ctx;
            if (DEBUG) Log.w(TAG, "Getting database version " + DATABASE_VERSION);
        }
     
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Creates the five data tables; the two map tables are created only by mergeDatabase.
        	db.execSQL(TABLE_POINTS_CREATE);
        	db.execSQL(TABLE_FLAGS_CREATE);
        	db.execSQL(TABLE_IMAGES_CREATE);
        	
        	db.execSQL(TABLE_TRACKS_CREATE);
        	db.execSQL(TABLE_TRACK_POINTS_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (DEBUG) Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will preserve all old data");
            
            // Upgrading from 22 runs both steps, and upgrading from 24 runs only the date step.
            // From 25 on, no step runs.
            if (oldVersion < 23) {
            	if (DEBUG) Log.w(TAG,"Creating tracks and track_point tables");
            	
            	String tableName = TABLE_TRACKS;
            	
            	Boolean exists = false;
            	Cursor cursor = null;
				// Checks sqlite_master, as isTableExists does, but on the db passed to the
				// upgrade.
				cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
				
				if (cursor != null) {
					if (cursor.getCount() > 0) exists = true; 
				}
            	
				if (!exists) {
					db.execSQL(TABLE_TRACKS_CREATE);
				}
					
					tableName = TABLE_TRACK_POINTS;
					
					exists = false;
	            	cursor = null;
					cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
					
					if (cursor != null) {
						if (cursor.getCount() > 0) exists = true; 
					}
	            	
					if (!exists) {
						db.execSQL(TABLE_TRACK_POINTS_CREATE);
					}
					
					if (DEBUG) Log.w(TAG,"Finished tracks and track_point tables");
				
            }
            
            if (oldVersion < 25) {
            	
            	// first backup existing db
        		try {
  					// The working file is copied before the dates are rewritten; a failed copy
  					// does not stop the upgrade.
  					backupDatabase();
  				} catch (IOException e) { if (DEBUG) { e.printStackTrace();}  }
            	
            	
	    		String sql = "SELECT _id, date_time FROM points";
				Cursor migrateCursor = db.rawQuery(sql, null);
				
				if (migrateCursor.moveToFirst()) {
					do {
						Long row = migrateCursor.getLong(migrateCursor.getColumnIndexOrThrow(KEY_ROWID));	
						String dateTime = migrateCursor.getString(migrateCursor.getColumnIndexOrThrow(KEY_DATE_TIME));
						String newTime = isoFormatDate(dateTime);
						
						ContentValues initialValues = new ContentValues();
						initialValues.put(KEY_DATE_TIME, newTime);
						// Only rows whose text actually changes are written back.
						if (!newTime.equals(dateTime)) { db.update(TABLE_POINTS, initialValues, KEY_ROWID + "=" + row, null); }
						
					} while (migrateCursor.moveToNext());
				}
            }
  
        }
    }
}
