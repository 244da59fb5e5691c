/*
 * Shared constants: two column-name keys, a multiplier of one million, and zero-based column
 * positions for row id, title, body, longitude, latitude, altitude and flag.
 */
package com.appspot.dranoto.GPSMap;

public class Constants {
	public static final String KEY_BODY = "body";
	public static final String KEY_ROWID = "_id";
	
	//some syntactic sugar
	public static int MILLION = 1000000;
	/**
	 * Positions run consecutively from 0 to 6, so changing one means renumbering the rest.
	 */
	public static int COL_ROW = 0;
	public static int COL_TITLE = 1;
	public static int COL_BODY = 2;
	public static int COL_LONG = 3;
	public static int COL_LAT = 4;
	public static int COL_ALT = 5;
	public static int COL_FLAG = 6;
}
