/*
 * Holds one placemark's database record id, title, coordinates and flag. On construction it
 * derives a map GeoPoint and a title cut to at most 30 characters.
 */
package com.appspot.dranoto.GPSMap;

import com.google.android.maps.GeoPoint;

/**
 * Store Placemark details
 */

public class Placemark
{
	Long record;
	String title;
	String shortTitle;
	String body;
	int latitude;
	int longitude;
	int flag;
	GeoPoint geo;

	
	public Placemark(Long record, String title, String body, int longitude, int latitude, int flag)
	{
		this.record = record;
		this.title = title;
		this.body = body;
		this.longitude = longitude;
		this.latitude = latitude;
		this.flag = flag;
		// GeoPoint takes latitude first, while this constructor receives longitude before
		// latitude.
		this.geo = new GeoPoint(latitude,longitude);
		this.shortTitle = makeShortTitle(title);
	}
	
	
	private String makeShortTitle(String title)
	{
		int maxLength = 30;
		if (title.length() < maxLength)	maxLength = title.length();
		return title.substring(0,maxLength);
	}
}
