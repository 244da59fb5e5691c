/*
 * Collects search text and runs a two-step lookup through sub-activities: SearchResults receives
 * the words under SEARCH_WORDS, and when it returns OK with a chosen row id and its coordinates,
 * those coordinates go to ElevationUtils. When that activity answers, the returned altitude is
 * rounded and stored on the same row, and the row id goes back to the caller in a MainMap intent
 * before this activity finishes. mRowId is the only state carried between the two replies, so the
 * search reply has to come first.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.appspot.dranoto.utils.ElevationUtils;

public class Search extends Activity {
    private DataBase dataBase;
	private TextView mTextSearch;
	protected static final String TAG = "Search";
	/**
	 * Request codes that tell onActivityResult which sub-activity is answering; they only need to
	 * differ.
	 */
	private static final int SEARCH_RESULT = 0;
	private static final int ACTIVITY_GET_ALTITUDE = 1;
	/**
	 * Set when the search reply arrives and read when the altitude reply arrives; it stays 0 if
	 * the search reply carries no _id.
	 */
	private long mRowId = 0;

	public static final String SEARCH_WORDS = "SearchWords"; 
    
	/** Gets called when the Activity is first started **/
	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.search));
		// requestWindowFeature has to run before setContentView below.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.search);
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, getResources().getDrawable(R.drawable.status_search));
		
		dataBase = new DataBase(this);		
		mTextSearch = (TextView) findViewById(R.id.search_text);

		Button startSearch = (Button) findViewById(R.id.start_search);
		startSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		});
	}
    
	private void getAltitude(String mLat, String mLong){
		Intent i = new Intent(this, ElevationUtils.class);
		i.putExtra("mLongText", mLong );
		i.putExtra("mLatText", mLat );
    	startActivityForResult(i, ACTIVITY_GET_ALTITUDE);
	}
	
    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        switch(requestCode){
        case SEARCH_RESULT:
            if (resultCode == RESULT_OK) {
                mRowId = intent.getLongExtra("_id", 0);
                final String mLong = intent.getStringExtra("mLongText");
                final String mLat = intent.getStringExtra("mLatText");
    			getAltitude(mLat, mLong);
			}
            break;
            
        // A cancelled lookup (Back) leaves intent null and the stored altitude as it is.
        case ACTIVITY_GET_ALTITUDE:
            if (resultCode == RESULT_OK) {
            String newAlt = intent.getStringExtra("mAltText");
            final Double rndAlt = Double.valueOf(newAlt);
			// Rounds once to two decimals: 123.456 is stored as "123.46" and 123.454 as "123.45".
			final Long lAlt = Math.round(rndAlt * 100);
			newAlt = Double.valueOf(lAlt / 100D).toString();
        	try{
        		//update placemark with altitude.
    			dataBase.open();
    			dataBase.updatePlacemarkAlt(mRowId, newAlt);
    		} catch(SQLException e) {
    			e.printStackTrace();
    		} finally{
    			// Closing in finally releases the database even when the update throws.
    			dataBase.close();
    		}
            }
            // Reached whether or not the altitude lookup succeeded, so the caller gets the chosen
            // row id back either way.
            final Intent i = new Intent(this, MainMap.class);
            i.putExtra("_id", mRowId);
            setResult(RESULT_OK, i);
            finish();
    	    break;
        }
    }
    
    
	/** Start the query and show the matching locations in the SearchResults Activity */
	private void startSearch() {
		final String searchWords = mTextSearch.getText().toString();
		final Intent iResults = new Intent(getApplicationContext(), SearchResults.class);
		iResults.putExtra(SEARCH_WORDS, searchWords);
		startActivityForResult(iResults, SEARCH_RESULT);
	}
}
