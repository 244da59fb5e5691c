/*
 * Stand-in for the Google Maps directions web service (maps/api/directions/json?origin=lat,lng
 * &destination=lat,lng): a loopback HTTP server answering in that service's JSON shape with one
 * route, a straight line from origin to destination in the encoded polyline format, whose leg has
 * the great-circle distance and the time it takes at a driving speed. An origin or destination
 * that is not "lat,lng" gets the service's error status.
 */
package com.appspot.dranoto.standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectionsStandIn extends LoopbackServer {
	private static final String PATH = "/maps/api/directions/json";
	private static final double EARTH_RADIUS = 6371000;
	/** Metres per second on the road (50 km/h). */
	private static final double SPEED = 50000 / 3600.0;

	public DirectionsStandIn() {
		super(PATH);
	}

	Reply reply(HttpExchange exchange) throws IOException {
		return new Reply(200, answer(exchange.getRequestURI().getRawQuery()));
	}

	private static Map<String, Object> answer(String query) throws IOException {
		Map<String, Object> answer = new HashMap<String, Object>();
		List<Object> routes = new ArrayList<Object>();
		answer.put("routes", routes);
		double[] origin, destination;
		try {
			Map<String, String> params = params(query);
			origin = latLng(params.get("origin"));
			destination = latLng(params.get("destination"));
		} catch (RuntimeException e) {
			answer.put("status", "INVALID_REQUEST");
			return answer;
		}

		double metres = distance(origin, destination);
		// one point a kilometre along the line, 1 to 50 segments
		int segments = (int) Math.max(1, Math.min(50, Math.ceil(metres / 1000)));
		StringBuilder polyline = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (int i = 0; i <= segments; i++) {
			long lat = Math.round((origin[0] + (destination[0] - origin[0]) * i / segments) * 1E5);
			long lng = Math.round((origin[1] + (destination[1] - origin[1]) * i / segments) * 1E5);
			encode(lat - lastLat, polyline);
			encode(lng - lastLng, polyline);
			lastLat = lat;
			lastLng = lng;
		}
		long seconds = Math.round(metres / SPEED);

		Map<String, Object> leg = new HashMap<String, Object>();
		leg.put("distance", textValue(String.format(java.util.Locale.US, "%.1f km", metres / 1000), Math.round(metres)));
		leg.put("duration", textValue(seconds >= 3600 ? (seconds / 3600) + " hours " + (seconds % 3600 / 60) + " mins"
				: Math.max(1, seconds / 60) + " mins", seconds));
		leg.put("start_address", address(origin));
		leg.put("end_address", address(destination));
		leg.put("start_location", location(origin));
		leg.put("end_location", location(destination));
		List<Object> legs = new ArrayList<Object>();
		legs.add(leg);
		Map<String, Object> overview = new HashMap<String, Object>();
		overview.put("points", polyline.toString());
		Map<String, Object> route = new HashMap<String, Object>();
		route.put("summary", "Straight line");
		route.put("legs", legs);
		route.put("overview_polyline", overview);
		routes.add(route);
		answer.put("status", "OK");
		return answer;
	}

	/** "lat,lng" as two numbers within range; anything else throws. */
	private static double[] latLng(String text) {
		String[] parts = text.split(",");
		double[] point = { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		if (parts.length != 2 || Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180) throw new IllegalArgumentException(text);
		return point;
	}

	/** Haversine distance in metres. */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** One signed value of the polyline format: shifted left with the sign in bit 0, then 5-bit chunks + 63. */
	private static void encode(long value, StringBuilder out) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	private static Map<String, Object> textValue(String text, long value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("text", text);
		map.put("value", value);
		return map;
	}

	/** The service gives a street address; a stand-in without a map gives the coordinates. */
	private static String address(double[] point) {
		return String.format(java.util.Locale.US, "%.5f, %.5f", point[0], point[1]);
	}

	private static Map<String, Object> location(double[] point) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("lat", point[0]);
		map.put("lng", point[1]);
		return map;
	}
}
