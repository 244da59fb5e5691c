/*
 * Decodes a compact text encoding of a polyline into "longitude,latitude" strings, and decodes a
 * zoom-level string into integers. Each coordinate is a signed delta from the previous point,
 * written as 5-bit chunks packed into characters offset by 63. Running totals are divided by 1E5
 * to give degrees.
 */
package com.appspot.dranoto.GPSMap;

import java.util.ArrayList;

public class PolylineDecoder
{
	public static ArrayList<String> decodePoints(String encoded_points, int countExpected) 
  	{
		int index = 0;
		int lat = 0, lng = 0;
		ArrayList<String> points = new ArrayList<String>(); 
		boolean searching;
		int result, b, shift;
		
		try
		{
			while (index < encoded_points.length()) 
    		{
				shift = 0;
				result = 0;
				searching = true;
				
	            while (searching) 
	            {
	                // Subtracting 63 leaves a value whose low 5 bits are payload. The 0x20 bit
	                // marks that more chunks follow, and each chunk is placed 5 bits higher than
	                // the one before.
	                b = encoded_points.charAt(index++) - 63;
	                result |= (b & 0x1f) << shift;
	                shift += 5;
	                if (b < 0x20) searching = false;
	            }
	            // The low bit carries the sign. For example, result 4 gives +2 and result 3 gives
	            // ~1 = -2. The value is added to the running latitude.
	            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

	            shift = 0;
	            result = 0;
	            searching = true;
	            
	            while (searching) 
	            {
	                b = encoded_points.charAt(index++) - 63;
	                result |= (b & 0x1f) << shift;
	                shift += 5;
	                if (b < 0x20) searching = false;
	            }
	            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	            // Longitude comes first in the string. For example, 3850000 becomes 38.5.
	            points.add(String.valueOf((double)lng / 1E5) + "," + String.valueOf((double)lat / 1E5));
	        }
		}catch (Exception e) 
    	{ 
    		e.printStackTrace();
    	}
		
    	return points;
  	} 
    
    
    public static int[] decodeZoomLevels(String encodedZoomLevels) 
    {
    	int[] zoomlevels = new int[encodedZoomLevels.length()];
        int index = 0;
        // One zoom level per character, each being the character code minus 63.
        for (char c : encodedZoomLevels.toCharArray()) zoomlevels[index++] = c - 63;
        return zoomlevels;
    }
}
