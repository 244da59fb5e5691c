/*
 * Stores route points as parallel lists, like RouteArrayList: index i in every list is point i, and
 * each set method appends.
 */
package com.appspot.dranoto.GPSMap;

import java.util.ArrayList;

/**
 * Store List Route Points
 */

public class RoutePointArrayList
{
	private ArrayList<String> lat = new ArrayList<String>();
	private ArrayList<String> lon = new ArrayList<String>();
	private ArrayList<String> alt = new ArrayList<String>();

	public RoutePointArrayList()
	{
	}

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

    public ArrayList<String> getAlt()
    {
        return alt;
    }

    public void setAlt(String alt)
    {
        this.alt.add(alt);
    }

    public int size()
    {
    	return lat.size();
    }

}
