/*
 * Stand-in for the Google Maps elevation web service (maps/api/elevation/json?locations=lat,lng):
 * a loopback HTTP server answering in that service's JSON shape with the height of the nearest
 * point of the table it is given; with an empty table it answers the service's error status.
 */
package com.appspot.dranoto.standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElevationStandIn extends LoopbackServer {
	private static final String PATH = "/maps/api/elevation/json";
	/** Each point is { latitude, longitude, elevation in metres }. */
	private final double[][] mPoints;

	public ElevationStandIn(double[]... points) {
		super(PATH);
		mPoints = points;
	}

	Reply reply(HttpExchange exchange) throws IOException {
		return new Reply(200, answer(exchange.getRequestURI().getRawQuery()));
	}

	private Map<String, Object> answer(String query) throws IOException {
		Map<String, Object> answer = new HashMap<String, Object>();
		List<Object> results = new ArrayList<Object>();
		answer.put("results", results);
		double lat, lng;
		try {
			String[] latLng = params(query).get("locations").split(",");
			lat = Double.parseDouble(latLng[0]);
			lng = Double.parseDouble(latLng[1]);
		} catch (RuntimeException e) {
			answer.put("status", "INVALID_REQUEST");
			return answer;
		}
		if (mPoints.length == 0) {
			answer.put("status", "UNKNOWN_ERROR");
			answer.put("error_message", "No elevation data.");
			return answer;
		}
		double[] nearest = null;
		double best = Double.MAX_VALUE;
		for (double[] point : mPoints) {
			double dLat = Math.toRadians(point[0] - lat);
			double dLng = Math.toRadians(point[1] - lng) * Math.cos(Math.toRadians(lat));
			double distance = 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
			if (distance < best) {
				best = distance;
				nearest = point;
			}
		}
		Map<String, Object> location = new HashMap<String, Object>();
		location.put("lat", lat);
		location.put("lng", lng);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("elevation", nearest[2]);
		result.put("location", location);
		// the distance to the table point the height comes from
		result.put("resolution", best);
		results.add(result);
		answer.put("status", "OK");
		return answer;
	}
}
