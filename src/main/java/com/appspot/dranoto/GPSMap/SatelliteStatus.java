/*
 * Declares an empty activity with no behaviour of its own.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;

public class SatelliteStatus extends Activity {
}
