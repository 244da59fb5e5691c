package com.appspot.dranoto.GPSMap;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Lists up to maxResults matches for the search words: an optional typed lat/long first, then
 * geocoder addresses. Choosing one stores it as a placemark and returns its id and coordinates.
 */
public class SearchResults extends ListActivity {
	private static int maxResults = 10;
	private long mRowId;
	private boolean DEBUG = MainMap.DEBUG;
	private boolean isLatLongSearch = false;
	private int defaultMarker = MainMap.defaultMarker;
	private String[] mBody = new String[maxResults];
	ArrayList<String> listItems=new ArrayList<String>();
	private String searchWords = null;
	private boolean PRO = false;
	/**
	 * Static arrays indexed like mBody, so all three must keep the same size; entries from an
	 * earlier search stay until overwritten.
	 */
	public static Double[] mLongitude = new Double[maxResults];
	public static Double[] mLatitude = new Double[maxResults];
	private Context mContext;
	private String mLong = "";
	private String mLat;
	protected static final String TAG = "Search";
    private DataBase dataBase;
    //ADS
    private AdView adView;
    private AdRequest request;
    private LinearLayout layout;
    private static final String MY_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
    static GeoPoint p;
    private static boolean searchError = false;

	@Override
    public void startManagingCursor(final Cursor c) {
        // From API 13 on, cursors are not handed to the deprecated managed-cursor mechanism.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            super.startManagingCursor(c);
        }
    }
	
    /** Get Preferences **/
    private void getPrefs(){
		// Get preferences
		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		DEBUG = mPrefs. getBoolean(getString(R.string.debug), false);
		defaultMarker = mPrefs.getInt(getString(R.string.flag_default), defaultMarker);
		PRO = mPrefs.getBoolean(getString(R.string.pro), false);
	}
	
	/** update database **/
	public void addPlacemark(final int i) {
		//get date
		final Calendar c = Calendar.getInstance();
        final int mYear = c.get(Calendar.YEAR);
        final int mMonth = c.get(Calendar.MONTH);
        final int mDay = c.get(Calendar.DAY_OF_MONTH);
        final int mHour = c.get(Calendar.HOUR_OF_DAY);
        final int mMinute = c.get(Calendar.MINUTE);
        final int mSecond = c.get(Calendar.SECOND);
        // Resetting the fields drops the milliseconds of the current time, so the formatted time
        // always shows .000.
        c.set(mYear, mMonth, mDay, mHour, mMinute, mSecond);
        final long lDate = c.getTimeInMillis();         
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
        final String date_time = df.format(lDate);
        if(DEBUG) Log.d("SearchResults: date ", String.valueOf( lDate ));
        //get title
        final String title;
        String firstWord = "";
        String secWord = "";
        String body = mBody[i];
        // Text with a comma counts as a coordinate pair if either part parses to a non-zero
        // number; then the whole text is the title. Otherwise only the text before the first comma
        // is used, e.g. "Main St, Town" gives "Main St".
        if (body.contains(",")){
             firstWord = body.split(",")[0];
             secWord = body.split(",")[1];
            double firstDouble = 0;
            double secondDouble = 0;
            try{
            	firstDouble = Double.valueOf(firstWord);
            	secondDouble = Double.valueOf(secWord);
            
            } catch (NumberFormatException e) {
            }
            // A parse failure leaves that value at 0, so "0,0" and "abc,def" both take the short
            // title.
            if((firstDouble != 0) || (secondDouble != 0)){
            	title = mBody[i];
            } else {
                title = mBody[i].split(",")[0];
            }
        } else {
        	title = mBody[i];
        }

        final String longitude = mLongitude[i].toString();
        final String latitude = mLatitude[i].toString();
        mLong = longitude;
        mLat = latitude;
        final String altitude = Double.valueOf(0D).toString();
        final Integer flag = defaultMarker;
        dataBase = new DataBase(mContext);
        try{
        		//make sure setting is to display markers
    			dataBase.open();
    			// Turns on display of the default marker's flag so the new placemark shows on the
    			// map.
    			dataBase.updateFlagDisplay(Integer.valueOf(defaultMarker).longValue(), true);
    			//insert itemized overlay
    			mRowId =  dataBase.createPlacemark(title,  body,  longitude,
    			    latitude,  altitude, flag, date_time);
    			// When createPlacemark returns -1, the row with the same lat and long is looked up
    			// instead.
    			if (mRowId == -1)mRowId =  dataBase.fetchLatLongId(latitude,  longitude);
        } catch(SQLException e) {
    	            e.printStackTrace();
        } finally{
    	            dataBase.close();
        }	
	}
	
	/** Dialog to return to map and show location no place found **/
	public void dialogNoPlace() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.no_search_results));
		dialog.setMessage(searchWords + getString(R.string.location_not_found));
		dialog.setPositiveButton(R.string.search_again, new DialogInterface.OnClickListener() {
			// Closes the dialog and leaves the user on this screen.
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				finish();
			}
		});		
		dialog.show();
	}
	
	/** Dialog to confirm placemark to display **/
	public void dialogViewPlace(final int id) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.show_search));
		dialog.setTitle(R.string.show_search);
		//show user what will be the name of the placemark
		dialog.setMessage(
	    		mBody[id]);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				addPlacemark(id);
				// viewPlacemark reads mRowId, mLong and mLat, which addPlacemark sets, so this
				// order is needed.
				viewPlacemark();
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});		
		dialog.show();
	}
	
	/** return to map and show location **/
	private void viewPlacemark() {
		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Get an editor
		final SharedPreferences.Editor editor = mPrefs.edit();
		// Makes the map show markers when it is shown again.
		editor.putBoolean(getString(R.string.markers), true);
		//Commit changes
		editor.commit();	
		// Reuses the launching intent as the result, so its search words go back with the new
		// extras.
		final Intent resultIntent = getIntent();
		resultIntent.putExtra("_id", mRowId);
		resultIntent.putExtra("mLongText", mLong);
		resultIntent.putExtra("mLatText", mLat);
		Log.i("Search mRowId: ", String.valueOf( mRowId ));
		setResult(RESULT_OK, resultIntent);
		finish();
	} 
/** Gets called when the Activity is first started **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before getPrefs and addPlacemark, which use mContext.
		mContext = getBaseContext();
		getPrefs();
		// PRO layouts get no banner; the others load one built here.
		if(PRO) {
		    setContentView(R.layout.search_results_pro);
		} else {
			setContentView(R.layout.search_results);
    	    // Create a banner ad. The ad size and ad unit ID must be set before calling loadAd.
    	    adView = new AdView(this);
    	    adView.setAdSize(AdSize.SMART_BANNER);
    	    adView.setAdUnitId(MY_AD_UNIT_ID);
    	    layout = (LinearLayout) findViewById(R.id.adlayout);
    	    layout.addView(adView);
			
		    if (DEBUG){
	            // request an ad
	            final AdRequest adRequest = new AdRequest.Builder()
	               .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	               .addTestDevice("TEST_DEVICE_ID")
	               .build();
	            adView.loadAd(adRequest);
		    } else {
			    adView.loadAd(new AdRequest.Builder().build());
		    }
		}
	}	//end onCreate
	
	@Override
	protected void onResume() {
	    super.onResume();
	    final Bundle extras = getIntent().getExtras();
	    // finish() does not return, so null extras still reach extras.getString and throw.
	    if (extras == null){
	    	finish();
	    }
		searchWords = extras.getString(Search.SEARCH_WORDS);
    	// Called on every resume: a new list drops the last search's rows, while the shown
    	// adapter keeps the old one until the search is done.
    	listItems = new ArrayList<String>();
    	// "No places found" stays hidden until the search is done
    	getListView().getEmptyView().setVisibility(View.INVISIBLE);
    	new SearchTask().execute();
	}

	/** The geocoder blocks on the network, so the search runs off the UI thread. */
	private class SearchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(final Void... args) {
			geoCode(searchWords);
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			fillData();
		}
	}
	
	private void fillData() {
		if(DEBUG) Log.d(TAG, String.valueOf( mBody ));
		final ArrayAdapter<String> adapter = 
		    new ArrayAdapter<String>(this, R.layout.search_results_row, listItems);
		    setListAdapter(adapter);
	}
		
	/**
	 * Fills mBody, mLatitude, mLongitude and listItems. A typed "lat,long" stays at index 0 and
	 * the geocoder results follow it.
	 */
	private void geoCode(String locations) {
		int iLen = 0;
		int i = 0;
		int listIndex = 0;
		
		//get posible lat and longs
		//remove spaces
		final String[] testWords = searchWords.trim().replace(" ", "").split(",");
		if (DataBase.validLat(testWords[0])){
			if(testWords.length > 1 && DataBase.validLong(testWords[1])){
				mLongitude[i] = Double.parseDouble(testWords[1]);
				mLatitude[i] = Double.parseDouble(testWords[0]);
    			mBody[i] = searchWords;
    			listItems.add(mBody[listIndex]);
    			//flag that this is a lat/long search set the order to capture first hit
    			isLatLongSearch = true;
			}
		}
	    final Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
	    /* initialize error in case of network problem */
	    searchError = false;
		try {
			// getFromLocationName blocks on the network (SearchTask runs this off the UI thread);
			// it throws IOException when the service is unreachable.
			final List<Address> addresses = geoCoder.getFromLocationName(locations, maxResults);
			final Iterator<Address> itr = addresses.iterator();
			// After a lat/long entry, geocoder results start at slot 1. addresses.get uses i while
			// the arrays use listIndex.
			if (isLatLongSearch) {
				listIndex = 1;
			} else {
				i = 0;
				listIndex = 0;
			}
			// maxResults caps the addresses; with a lat/long at slot 0 the tenth address would go
			// past the end of the arrays, so it is left out.
			while(itr.hasNext() && listIndex < maxResults) {
				//clear prior value
				mBody[listIndex] = "";
				for (int j = 0; j < 4; j++) {
					if(DEBUG) Log.d(TAG, "i: " + i + "j: " + j + "mBody[i]: " + mBody[i]);
					final String addressInfo = addresses.get(i).getAddressLine(j);
				    if (addressInfo != null){
							mBody[listIndex] = mBody[listIndex] + addressInfo + ", ";
				    } 
				}    
				//remove the trailing comma
				iLen = mBody[listIndex].length();
				// An address with no lines adds no row, so the list positions stop matching
				// listIndex.
				if (iLen > 0) {
					// Drops the trailing ", " added after the last line.
					mBody[listIndex] = mBody[listIndex].substring(0, iLen - 2);
					listItems.add(mBody[listIndex]);
					mLatitude[listIndex] = addresses.get(i).getLatitude();
					mLongitude[listIndex] = addresses.get(i).getLongitude();
				} 
				i++;
				listIndex++;
				itr.next(); 
			} //end while

			if (!PRO) {
				// iLen covers only the last address, so an earlier match with a blank last one
				// shows no ad.
				if (iLen > 0) {
				//found location, now show ad
					final Location myLocation = new Location("SearchResults");
					myLocation.setLatitude(mLatitude[0]);
					myLocation.setLongitude(mLongitude[0]);
					// reloads the banner onCreate added, on the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							adView.loadAd(new AdRequest.Builder().build());
						}
					});
				}
			}	
			if(DEBUG) Log.d(TAG, String.valueOf(addresses));
							
	    } catch (IOException e) {
					//show failed to get location
			Log.i(TAG, locations + " " + getString(R.string.search_error));
			//only show user if there a network problem 
			searchError = true;
			listItems.add(getString(R.string.search_error));
       	    if(DEBUG) e.printStackTrace();
	    }  //end catch
	}
	
	/** This method is called when an item is clicked by the user **/
	@Override
   	protected void onListItemClick(final ListView l,final View v,final int position,final long id) {
		super.onListItemClick(l, v, position, id);
		// The row id is used as the index into mBody; a typed point (row 0) stays pickable when
		// the lookup failed.
		if(!searchError || (isLatLongSearch && id == 0)) dialogViewPlace((int) id);
	}

}
