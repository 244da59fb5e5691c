/*
 * Names the track_points table for DataContentProvider, with its content URI and directory MIME
 * type; TrackPoints also inherits the _ID and _COUNT column names from BaseColumns.
 */
package com.appspot.dranoto.providers;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract holder for the track_points table served by DataContentProvider.
 */
public class TrackPoint {

	public static final class TrackPoints implements BaseColumns {

		public static final String TABLE = "track_points";

		public static final Uri CONTENT_URI = Uri.parse(
				ContentResolver.SCHEME_CONTENT+"://"+DataContentProvider.AUTHORITY+"/"+TABLE);

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dranoto.track_points";

		private TrackPoints() {}
	}

}
