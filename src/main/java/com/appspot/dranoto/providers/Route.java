/*
 * Holds the contract for the routes table: the content URI, MIME type and column names that
 * DataContentProvider uses to build the table, answer getType and fill its projection map.
 */
package com.appspot.dranoto.providers;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Route {

	/**
	 * The id column is _id, the same name as BaseColumns._ID, which Android cursor adapters
	 * expect; the private constructor keeps this holder from being instantiated.
	 */
	public static final class Routes implements BaseColumns {

		public static final String TABLE = "routes";
	    
        public static final Uri CONTENT_URI = Uri.parse(
        		ContentResolver.SCHEME_CONTENT+"://"+DataContentProvider.AUTHORITY+"/"+TABLE);
        
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dranoto.routes";
        
        // Columns
        public static final String ROUTE_ID   = "_id";
        public static final String TITLE      = "title";
        public static final String TEXT       = "text";
        public static final String POINT_ID   = "point_id";
        public static final String COLOR      = "color";
        public static final String DATE_TIME  = "date_time";
        public static final String DISPLAY    = "display";
        /**
         * Start and destination coordinates are stored as TEXT in columns slat, slon, dlat and
         * dlon.
         */
        public static final String START_LAT  = "slat";
        public static final String START_LON  = "slon";
        public static final String DEST_LAT   = "dlat";
        public static final String DEST_LON   = "dlon";

        private Routes() {}
	}

}
