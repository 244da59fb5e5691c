package com.appspot.dranoto.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;

/**
 * Address lookups through the device's geocoder.
 */
public class GeoCodeUtils {

	/**
	 * The first address line the geocoder finds for a point, or "" when it finds none or fails.
	 */
	public static String getAddress(Context ctx, double lat, double lon) {
		try {
			List<Address> addresses = new Geocoder(ctx).getFromLocation(lat, lon, 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
				return addresses.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			// no service or no network: no address
		}
		return "";
	}
}
