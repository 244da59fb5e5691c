/*
 * SAX handler that reads KML into a shared static PlacemarkArrayList, created fresh at each
 * document start. Element text is captured in characters between startElement and endElement.
 * endElement then sends that text, by tag name, to the list's title, description or coordinate
 * setters. The first name element is taken as the document's own name and skipped.
 */
package com.appspot.dranoto.GPSMap;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlXMLHandler extends DefaultHandler {

	public static PlacemarkArrayList placemarkList = null;

	/**
	 * True until the first name element ends. That element is treated as the document's name, so
	 * only later names become titles.
	 */
	Boolean documentElement = true;
	Boolean currentElement = false;
	String currentValue = null;
	
	public static PlacemarkArrayList getPlacemarkList() {
		return placemarkList;
	}

	public static void setPlacemarkList(PlacemarkArrayList placemarkList) {
		KmlXMLHandler.placemarkList = placemarkList;
	}

	@Override
	public void startDocument() {

		placemarkList = new PlacemarkArrayList();

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentElement = true;
		currentValue = "";

		if (localName.equals("Document")) {
			return;
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		currentElement = false;

		if (localName.equalsIgnoreCase("name"))

			if (documentElement) {
				documentElement = false;
			} else {
				placemarkList.setTitle(currentValue);
			}

		else if (localName.equalsIgnoreCase("description")) {

			if (currentValue != null)
				placemarkList.setDesc(currentValue);
			else
				placemarkList.setDesc("");

		} else if (localName.equalsIgnoreCase("coordinates")) {

			// KML coordinates are longitude, latitude and an optional altitude separated by commas,
			// so index 1 is the latitude and index 0 the longitude.
			if (currentValue.contains(",")) {
				String[] coord = currentValue.split(",");

				placemarkList.setLat(coord[1]);
				placemarkList.setLon(coord[0]);
				placemarkList.setAlt(coord.length > 2 ? coord[2] : "0.0");

				Log.d(localName, currentValue);

			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		try {
			// Text delivered in several calls is joined, and text after an end tag is ignored.
			if (currentElement) {
				currentValue += new String(ch, start, length);
			}
		} catch (Exception e) {
			Log.d("KmlXMLHandler characters", " CRASHED ");
		}
	}
}
