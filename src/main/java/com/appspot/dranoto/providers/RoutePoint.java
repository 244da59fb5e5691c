/*
 * Holds the contract for the route_points table, whose URI, MIME type and column names
 * DataContentProvider uses to build, serve and project it.
 */
package com.appspot.dranoto.providers;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class RoutePoint {

	public static final class RoutePoints implements BaseColumns {

		public static final String TABLE = "route_points";
	    
        public static final Uri CONTENT_URI = Uri.parse(
        		ContentResolver.SCHEME_CONTENT+"://"+DataContentProvider.AUTHORITY+"/"+TABLE);
        
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dranoto.route_points";
        
        // Columns
        public static final String ROUTE_POINT_ID = "_id";
        /**
         * Stored as a plain INTEGER holding a routes _id; no foreign key enforces the link.
         */
        public static final String ROUTE_ID       = "route_id";
        public static final String LATITUDE       = "latitude";
        public static final String LONGITUDE      = "longitude";

        private RoutePoints() {}
	}

}
