/*
 * Placemarks read from a GPX or KML file as parallel lists, one list per attribute, in
 * RouteArrayList's manner: each set method appends, so index i of every list that was filled
 * describes placemark i.
 */
package com.appspot.dranoto.GPSMap;

import java.util.ArrayList;

public class PlacemarkArrayList
{
	private ArrayList<String> lat = new ArrayList<String>();
	private ArrayList<String> lon = new ArrayList<String>();
	private ArrayList<String> title = new ArrayList<String>();
	private ArrayList<String> desc = new ArrayList<String>();
	private ArrayList<String> time = new ArrayList<String>();
	private ArrayList<String> alt = new ArrayList<String>();

	public ArrayList<String> getLat()
	{
		return lat;
	}

	public void setLat(String lat)
	{
		this.lat.add(lat);
	}

	public ArrayList<String> getLon()
	{
		return lon;
	}

	public void setLon(String lon)
	{
		this.lon.add(lon);
	}

	public ArrayList<String> getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title.add(title);
	}

	public ArrayList<String> getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc.add(desc);
	}

	public ArrayList<String> getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time.add(time);
	}

	public ArrayList<String> getAlt()
	{
		return alt;
	}

	public void setAlt(String alt)
	{
		this.alt.add(alt);
	}

	/**
	 * The number of entries: every entry has its coordinates.
	 */
	public int size()
	{
		return lat.size();
	}
}
