package com.appspot.dranoto.GPSMap;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side shadow of the host's Geocoder for the blocking getFromLocationName(String, int), which
 * Robolectric's own shadow leaves to the host's service, and for reverse geocoding from any Geocoder
 * instance: it answers from the address list set here, or throws IOException as an unreachable
 * service does.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderByName {
	public static List<Address> addresses = new ArrayList<Address>();
	public static boolean unreachable;

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		if (unreachable) throw new IOException("geocoder service unreachable");
		return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		return getFromLocationName(null, maxResults);
	}
}
