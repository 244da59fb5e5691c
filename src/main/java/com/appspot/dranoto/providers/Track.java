/*
 * Holds the contract for the tracks table: its content URI, MIME type and column names, used by
 * DataContentProvider to create the table, answer getType and build its projection map.
 */
package com.appspot.dranoto.providers;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Track {

	public static final class Tracks implements BaseColumns {

		public static final String TABLE = "tracks";
	    
        public static final Uri CONTENT_URI = Uri.parse(
        		ContentResolver.SCHEME_CONTENT+"://"+DataContentProvider.AUTHORITY+"/"+TABLE);
        
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dranoto.tracks";
        
        // Columns
        public static final String TRACK_ID = "_id";
        public static final String TITLE       = "title";
        /**
         * Start and stop times are TEXT columns; the provider stores and returns them without
         * parsing.
         */
        public static final String START_TIME  = "start_time";
        public static final String STOP_TIME   = "stop_time";
        public static final String COLOR       = "color";
        public static final String DISPLAY    = "display";

        private Tracks() {}
	}

}
