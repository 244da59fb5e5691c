package com.appspot.dranoto.GPSMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the shared static placemarkList from GPX waypoint elements.
 */
public class GpxXMLHandler extends DefaultHandler {
	/**
	 * Set on every start tag, which also empties currentValue, and cleared by the end tag, so each
	 * element keeps its own whole text.
	 */
	Boolean currentElement = false;
	String currentValue = null;
	String currentTime = null;

	Boolean metaTag = false;

	/**
	 * Static state, so parsing a new file replaces the list other classes see.
	 */
	public static PlacemarkArrayList placemarkList = null;

	public static PlacemarkArrayList getPlacemarkList() {
		return placemarkList;
	}

	public static void setPlacemarkList(PlacemarkArrayList placemarkList) {
		GpxXMLHandler.placemarkList = placemarkList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";

		if (localName.equals("gpx")) {
			// A fresh list is created for each gpx root; a wpt before the root would hit a null
			// list.
			placemarkList = new PlacemarkArrayList();
		} else if (localName.equalsIgnoreCase("metadata")) {
			metaTag = true;
		} else if (localName.equals("wpt")) {
			currentTime = null;
			// Get lat and lon attributes
			String attString = attributes.getValue("lat");
			placemarkList.setLat(attString);
			attString = attributes.getValue("lon");
			placemarkList.setLon(attString);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;

		// Store the collected value in the matching placemark field.
		if (localName.equalsIgnoreCase("metadata")) {
			metaTag = false;
		} else if (localName.equalsIgnoreCase("name")) {
			// If this name was inside of a metadata tag, do not save
			if (!metaTag) {
				placemarkList.setTitle(currentValue);
			}
		} else if (localName.equalsIgnoreCase("desc")) {
			placemarkList.setDesc(currentValue);
		} else if (localName.equalsIgnoreCase("time")) {
			// The time is buffered and applied when the wpt closes; each wpt starts without one.
			currentTime = currentValue;
		} else if (localName.equalsIgnoreCase("wpt")) {
			placemarkList.setTime(currentTime);
		} else if (localName.equalsIgnoreCase("ele")) {
			placemarkList.setAlt(currentValue);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentElement) {
			// Text split across several callbacks is joined.
			currentValue += new String(ch, start, length);
		}
	}
}
