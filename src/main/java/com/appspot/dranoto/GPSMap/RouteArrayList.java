/*
 * Stores routes as parallel lists, one list per attribute, where index i in every list describes
 * route i. Each set method appends a value rather than replacing one, so the caller must call
 * every setter once per route, in the same order, to keep the indices aligned.
 */
package com.appspot.dranoto.GPSMap;

import java.util.ArrayList;

/**
 * Store List Route Details
 */

public class RouteArrayList
{
	/**
	 * Holds one title per route; its size is what size() reports.
	 */
	private ArrayList<String> title = new ArrayList<String>();
	private ArrayList<String> text = new ArrayList<String>();
	private ArrayList<Long> id = new ArrayList<Long>();
	private ArrayList<String> color = new ArrayList<String>();
	private ArrayList<String> startlat = new ArrayList<String>();
	private ArrayList<String> startlon = new ArrayList<String>();
	private ArrayList<String> endlat = new ArrayList<String>();
	private ArrayList<String> endlon = new ArrayList<String>();
	
	
	public RouteArrayList()
	{
	}	
	
	
    public ArrayList<String> getTitle()
    {
        // Returns the live list, so changes made by the caller alter this object.
        return title;
    }

    public void setTitle(String title) 
    {
        // Appends; calling it twice for one route shifts every later title out of line with the
        // other lists.
        this.title.add(title);
    }
    
    
    public ArrayList<String> getColor()
    {
        return color;
    }

    public void setColor(String color) 
    {
        this.color.add(color);
    }
	
	
    public ArrayList<String> getText()
    {
        return text;
    }

    public void setText(String desc) 
    {
        this.text.add(desc);
    }
    
    
    public ArrayList<Long> getId() 
    {
        return id;
    }

    public void setId(Long id) 
    {
        this.id.add(id);
    }
    
    
    public ArrayList<String> getStartLat()
    {
    	return startlat;
    }

    public void setStartLat(String lat) 
    {
        this.startlat.add(lat);
    }
    
    
    public ArrayList<String> getStartLon() 
    {
        return startlon;
    }

    public void setStartLon(String lon) 
    {
        this.startlon.add(lon);
    }
   
    
    public ArrayList<String> getEndLat() 
    {
        return endlat;
    }

    public void setEndLat(String lat) 
    {
        endlat.add(lat);
    }
    
    
    public ArrayList<String> getEndLon() 
    {
        return endlon;
    }

    public void setEndLon(String lon) 
    {
        endlon.add(lon);
    }
    
    
    public int size()
    {
    	// Counts only titles. If other setters were called more or fewer times, their lists differ
    	// in length from this count.
    	return title.size();
    }
    
}
