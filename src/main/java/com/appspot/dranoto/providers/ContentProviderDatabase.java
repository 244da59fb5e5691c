/*
 * Stateless singleton that reads and writes tracks, track points, routes and route points through
 * a ContentResolver, addressing each table by its CONTENT_URI. Insert methods pack columns into
 * ContentValues and return the new row id parsed from the returned Uri. Update and delete methods
 * build their where clause either with bound '?' arguments or by joining the id into the clause
 * text. Fetch methods hand back open Cursors for the caller to close, while the count, max and
 * lookup helpers close their own cursors.
 */
package com.appspot.dranoto.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.appspot.dranoto.GPSMap.DataBase;

public class ContentProviderDatabase {
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static final ContentProviderDatabase instance = new ContentProviderDatabase();
	public static ContentProviderDatabase getInstance() { return instance; }
	private ContentProviderDatabase() {}

	/**
	 * Coordinates, speed, bearing, accuracy and time are stored as the given strings; only
	 * track_id is passed as an int.
	 */
	public long addNewTrackPoint(ContentResolver resolver, int track_id,
			String provider, String accuracy, String bearing, String speed, 
			String longitude, String latitude, String altitude, String date_time){
		ContentValues contentValue = new ContentValues();
		contentValue.put("track_id", track_id);
		contentValue.put("provider", provider);
		contentValue.put("accuracy", accuracy);
		contentValue.put("bearing", bearing);
		contentValue.put("speed", speed);
		contentValue.put("date_time", date_time);
		contentValue.put("altitude", altitude);
		contentValue.put("latitude", latitude);
		contentValue.put("longitude", longitude);
		Uri newUri = resolver.insert(TrackPoint.TrackPoints.CONTENT_URI, contentValue);
		// parseId reads the last path segment of the returned Uri, e.g. a Uri ending in /42 gives
		// 42.
		return ContentUris.parseId(newUri);
	}

	public long addNewTrack(ContentResolver resolver, String title,
			String start_time, String stop_time, int color, int display) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("title", title);
		initialValues.put("start_time", start_time);
		initialValues.put("stop_time", stop_time);
		initialValues.put("color", color);
		initialValues.put("display", display);
		Uri newUri = resolver.insert(Track.Tracks.CONTENT_URI, initialValues);
		return ContentUris.parseId(newUri);
	}
	
	/**
	 * A null selection deletes every row; the result adds the rows removed from the track table
	 * and the track point table.
	 */
	public int deleteAllTracks(ContentResolver resolver) {
		int deleteCount = 0;
		deleteCount = resolver.delete(Track.Tracks.CONTENT_URI, null, null);
		deleteCount += resolver.delete(TrackPoint.TrackPoints.CONTENT_URI, null, null);
		return deleteCount;
	}
	
	/**
	 * Deletes by id from the track table only.
	 */
	public int deleteTrack(ContentResolver resolver, Long rowId) {
		return resolver.delete(Track.Tracks.CONTENT_URI, "_id" + "=" + rowId, null);
	}
	
	/**
	 * Changes only the title column of the rows whose _id equals id.
	 */
	public void updateTrackTitle(ContentResolver resolver, String aTrackTitle, long id){
		ContentValues contentValue = new ContentValues();
		contentValue.put("title", aTrackTitle);
		resolver.update(Track.Tracks.CONTENT_URI, contentValue, "_id" + " = " + String.valueOf(id), null);
	}

	public void updateTrackStop(ContentResolver resolver, String aTrackStop, long id){
		ContentValues contentValue = new ContentValues();
		contentValue.put("stop_time", aTrackStop);
		resolver.update(Track.Tracks.CONTENT_URI, contentValue, "_id" + " = " + String.valueOf(id), null);
	}
	
	public void updateTrackColor(ContentResolver resolver, int aTrackColor, long id){
		ContentValues contentValue = new ContentValues();
		contentValue.put("color", aTrackColor);
		resolver.update(Track.Tracks.CONTENT_URI, contentValue, "_id" + " = " + String.valueOf(id), null);
	}
	
	/**
	 * Sets display on every track and returns true when at least one row changed, so an empty
	 * table gives false.
	 */
	public boolean updateTrackDisplayAll(ContentResolver resolver, Boolean aDisplay) {
		ContentValues args = new ContentValues();
		args.put("display", aDisplay);
		return resolver.update(Track.Tracks.CONTENT_URI, args, null, null)>0;
	}

	/**
	 * rowId must not be null, because intValue is called on it to build the clause.
	 */
	public boolean updateTrackDisplay(ContentResolver resolver, Long rowId, Boolean aDisplay) {
		ContentValues args = new ContentValues();
		args.put("display", aDisplay);
		return resolver.update(Track.Tracks.CONTENT_URI, args, "_id" + "=" + rowId.intValue(), null) > 0;
	}
	
	/**
	 * The projection leaves out _id. The cursor comes back unpositioned, so callers must move it
	 * before reading.
	 */
	public Cursor fetchTrack(ContentResolver resolver, long trackId) {
		final String[] projection = new String[] {
				"title",
				"color",
				"start_time",
				"stop_time",
				"display"};
		final String selection = "_id"+"=?";
		final String[] selectionArgs = new String[] {String.valueOf(trackId) };
		Cursor mCursor = resolver.query(Track.Tracks.CONTENT_URI,
				projection,
				selection, 
				selectionArgs, 
				null);
		return mCursor;
	}
		
	public Cursor fetchTrackColor(ContentResolver resolver, long trackId) {
		final String[] projection = new String[] {
				"color"};
		final String selection = "_id" + "=?";
		final String[] selectionArgs = new String[] { String.valueOf(trackId) };
		Cursor mCursor = resolver.query(Track.Tracks.CONTENT_URI, 
				projection,
				selection,
				selectionArgs,
				null);
		return mCursor;
	}	
	
	/**
	 * Every returned row has the same track_id, so this sort leaves the order of the points to the
	 * provider.
	 */
	public Cursor fetchTrackPointsOfTrack(ContentResolver resolver, long trackId) {
		final String[] projection = new String[] {
				"track_id",
				"_id",
				"date_time",
				"latitude",
				"longitude",
				"altitude",
				"speed",
				"bearing",
				"accuracy"};            
		final String selection = "track_id"+"=?";
		final String[] selectionArgs = new String[] {String.valueOf(trackId) };
		final String sortOrder = "track_id";

		Cursor mCursor = resolver.query(TrackPoint.TrackPoints.CONTENT_URI, 
				projection,
				selection,
				selectionArgs,
				sortOrder);  
		return mCursor;
	}
	
	/**
	 * Returns the tracks whose display column matches the bound string '1'.
	 */
	public Cursor fetchTracksDisplayed(ContentResolver resolver) {
		final String[] projection = new String[] {
				"_id",
				"title",
				"color",
				"start_time", 
				"stop_time" };
		final String selection = "display"+"=?";
		final String[] selectionArgs = new String[] {"1" };
		Cursor mCursor = resolver.query(Track.Tracks.CONTENT_URI, 
				projection,
				selection,
				selectionArgs,
				null);
		return mCursor;
	}

	public int maxTrackId(ContentResolver resolver) {
		int mLastTrackId = 0;
		// MAX(_id) is placed in the projection, so the query yields one row holding the largest
		// track id, read from column 0; the result stays 0 when no row is returned.
		final String[] mProjection = new String[] { "MAX(" + "_id" + ") AS max_track" };
		final Cursor mCursor = resolver.query(Track.Tracks.CONTENT_URI,
				mProjection,
				null, //selection criteria (all)
				null,//selection args (none)
				null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				mLastTrackId = mCursor.getInt(0);
			}
		}
		mCursor.close();
		return mLastTrackId;
	}


	/**
	 * Rows come newest first by descending _id, and the cursor is already on its first row, so
	 * read it before calling moveToNext.
	 */
	public Cursor fetchAllTracks(ContentResolver resolver) {
		final String[] mColumns = new String[] {
				"_id",
				"title", 
				"start_time",
				"stop_time",
				"color",
				"display" };
		final Cursor mCursor = resolver.query(
				Track.Tracks.CONTENT_URI,
				mColumns,
				null, 
				null, 
				"_id"+" DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * The count comes from getCount once moveToFirst succeeds; an empty table leaves it at 0.
	 */
	public int totalTracks(ContentResolver resolver){
		int total_tracks = 0;
		Cursor totalCursor = resolver.query(
				Track.Tracks.CONTENT_URI,
				null,
				null, 
				null, 
				null);
		if (totalCursor.moveToFirst() == true){
			total_tracks = totalCursor.getCount();
		}
		totalCursor.close();
		return total_tracks;
	}
	
	/**
	 * Counts the tracks whose display matches '1' in the same way totalTracks counts all tracks.
	 */
	public int selectedTracks(ContentResolver resolver){
		int selected_tracks = 0;
		final String selection = "display" + "=?";
		final String[] selectionArgs = new String[] {"1" };
		Cursor totalCursor = resolver.query(
				Track.Tracks.CONTENT_URI,
				null,
				selection, 
				selectionArgs, 
				null);
		if (totalCursor.moveToFirst() == true){
			selected_tracks = totalCursor.getCount();
		}
		totalCursor.close();
		return selected_tracks;
	}
	
	/**
	 * Each new route starts out displayed, with a fixed color and the current time from
	 * DataBase.isoDateString; rTopic is stored in the text column.
	 */
	public long addNewRoute(ContentResolver resolver, String rTitle, String rTopic, long rPointId, String rSLat, String rSLon, String rDLat, String rDLon) {
		ContentValues contentValue = new ContentValues();
		contentValue.put("title", rTitle);
		contentValue.put("text", rTopic);
		contentValue.put("point_id", rPointId);
		contentValue.put("color", 0x8F0000FF);
		contentValue.put("display", 1);
		contentValue.put("date_time", DataBase.isoDateString());
		contentValue.put("slat", rSLat);
		contentValue.put("slon", rSLon);
		contentValue.put("dlat", rDLat);
		contentValue.put("dlon", rDLon);
		Uri newUri = resolver.insert(Route.Routes.CONTENT_URI, contentValue);
		return ContentUris.parseId(newUri);
	}
	
	/**
	 * Ties the point to its route through route_id; the new row's id is not returned.
	 */
	public void addNewRoutePoint(ContentResolver resolver, long rId, String rLat, String rLon) {
		ContentValues contentValue = new ContentValues();
		contentValue.put("route_id", rId);
		contentValue.put("latitude", rLat);
		contentValue.put("longitude", rLon);
		resolver.insert(RoutePoint.RoutePoints.CONTENT_URI, contentValue);
	}
	
	/**
	 * Exact match on title; returns true as soon as one route has it.
	 */
	public boolean isRouteInDB(ContentResolver resolver, String rTitle){
		
		boolean found = false;
		String selection = "title" + "=?";
		final Cursor cursor = resolver.query(
				Route.Routes.CONTENT_URI, 
				null, 
				selection, 
				new String[] { rTitle }, 
				null);			
		if ((cursor != null) && (cursor.moveToNext())) {
			found = true;  
		}
		cursor.close();
		return found;
	}
	
	/**
	 * Returns the text of the first route with that title, or an empty string when none matches.
	 */
	public String getTextFromTitle(ContentResolver resolver, String rTitle) {
		final String[] projection = new String[] {"text"};			
		String selection = "title" + "=?";
		final Cursor cursor = resolver.query(
				Route.Routes.CONTENT_URI,
				projection,
				selection,
				new String[] { rTitle },
				null);
		String rText = "";
		if ((cursor != null) && (cursor.moveToNext())) {
			int colno = cursor.getColumnIndex("text");
			rText = cursor.getString(colno);
		}
		cursor.close();
		return rText;
	}

	/**
	 * Sets display on every route; returns true only if at least one row changed.
	 */
	public boolean updateRouteDisplayAll(ContentResolver resolver, Boolean aDisplay) {
		ContentValues args = new ContentValues();
		args.put("display", aDisplay);
		return resolver.update(Route.Routes.CONTENT_URI, args, null, null)>0;
	}
	
	public boolean updateRouteDisplay(ContentResolver resolver, Long rowId, Boolean aDisplay) {
		ContentValues args = new ContentValues();
		args.put("display", aDisplay);
		return resolver.update(Route.Routes.CONTENT_URI, args, "_id" + "=" + rowId.intValue(), null) > 0;
	}
	
	/**
	 * Updates the text on every route that shares rTitle, with the title bound as an argument.
	 */
	public void updateTextFromTitle(ContentResolver resolver, String rTitle, String rText){
		ContentValues contentValue = new ContentValues();
		contentValue.put("text", rText);
		resolver.update(Route.Routes.CONTENT_URI, contentValue, "title" + "=?", new String[] { rTitle });
	}
	
	public void updateRouteText(ContentResolver resolver, String rText, long rId){
		ContentValues contentValue = new ContentValues();
		contentValue.put("text", rText);
		resolver.update(Route.Routes.CONTENT_URI, contentValue, "_id" + " = " + String.valueOf(rId), null);
	}
	
	public void updateRouteColor(ContentResolver resolver, int rColor, long rId){
		ContentValues contentValue = new ContentValues();
		contentValue.put("color", rColor);
		resolver.update(Route.Routes.CONTENT_URI, contentValue, "_id" + " = " + String.valueOf(rId), null);
	}
	
	public void updateRouteTitle(ContentResolver resolver, String rTitle, long rId){
		ContentValues contentValue = new ContentValues();
		contentValue.put("title", rTitle);
		resolver.update(Route.Routes.CONTENT_URI, contentValue, "_id" + " = " + String.valueOf(rId), null);
	}

	/**
	 * Same columns as fetchAllRoutes, limited to routes whose display matches '1'; the cursor is
	 * not positioned.
	 */
	public Cursor fetchRoutesDisplayed(ContentResolver resolver) {
		final String[] projection = new String[] {
				"_id", 
				"title", 
				"date_time",
				"color",
				"display", 
				"slat",
				"slon",				
				"dlat",
				"dlon"};
		final String selection = "display"+"=?";
		final String[] selectionArgs = new String[] {"1" };
		final Cursor mCursor = resolver.query(Route.Routes.CONTENT_URI, 
				projection,//columns to return 
				selection, //selection criteria 
				selectionArgs,//selection args 
				null);
		return mCursor;
	}

	/**
	 * Rows come newest first, with the cursor already moved to the first row.
	 */
	public Cursor fetchAllRoutes(ContentResolver resolver) {
		final String[] projection = new String[] {
				"_id", 
				"title", 
				"date_time",
				"color",
				"display", 
				"slat",
				"slon",				
				"dlat",
				"dlon"};
		final Cursor mCursor = resolver.query(Route.Routes.CONTENT_URI,
				projection,//columns to return 
				null, 
				null, 
				"_id"+" DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * No sort order is given, so the points come back in whatever order the provider returns.
	 */
	public Cursor fetchRoutePointsOfRoute(ContentResolver resolver, long routeId) {
		final String[] projection = new String[] {"latitude", "longitude" };           
		final String selection = "route_id"+"=?";
		final String[] selectionArgs = new String[] {String.valueOf(routeId) };
		final Cursor mCursor = resolver.query(
				RoutePoint.RoutePoints.CONTENT_URI, 
				projection,
				selection,
				selectionArgs,
				null);  
		return mCursor;
	}

	/**
	 * Counts all routes with getCount; an empty table gives 0.
	 */
	public int totalRoutes(ContentResolver resolver){
		int total_routes = 0;
		Cursor totalCursor = resolver.query(
				Route.Routes.CONTENT_URI,
				null,
				null, 
				null, 
				null);
		if (totalCursor.moveToFirst() == true){
			total_routes = totalCursor.getCount();
		}
		totalCursor.close();
		return total_routes;
	}

	public long lastRoute(ContentResolver resolver){		
		long lastRouteId = 0;
		// Takes MAX(_id) under the alias route_id and reads column 0 as a long; the result stays 0
		// when no row comes back.
		final String[] projection = new String[] { "MAX(" + "_id" + ") AS route_id" };
		final Cursor cursor = resolver.query(Route.Routes.CONTENT_URI,
				projection,
				null,
				null,
				null);
		if (cursor.moveToFirst()) {
			lastRouteId = cursor.getLong(0);
		}
		cursor.close();
		return lastRouteId;
	}
	
	/**
	 * Counts the routes whose display matches '1'.
	 */
	public int selectedRoutes(ContentResolver resolver){
		int selected_routes = 0;
		final String selection = "display" + "=?";
		final String[] selectionArgs = new String[] {"1" };
		Cursor totalCursor = resolver.query(
				Route.Routes.CONTENT_URI,
				null,
				selection, 
				selectionArgs, 
				null);
		if (totalCursor.moveToFirst() == true){
			selected_routes = totalCursor.getCount();
		}
		totalCursor.close();
		return selected_routes;
	}
	
	/**
	 * Clears all four tables, routes first, and prints the total number of rows removed to
	 * standard output.
	 */
	public void refreshCache(ContentResolver resolver) {
		int deleteCount;
		deleteCount = resolver.delete(Route.Routes.CONTENT_URI, null, null);
		deleteCount += resolver.delete(RoutePoint.RoutePoints.CONTENT_URI, null, null);
		deleteCount += resolver.delete(Track.Tracks.CONTENT_URI, null, null);
		deleteCount += resolver.delete(TrackPoint.TrackPoints.CONTENT_URI, null, null);
		System.out.println("DELETED " + deleteCount + " RECORDS FROM ROUTESDB");
	}

}
