/*
 * Shows a list of location-change choices and hands the tapped row's index back to the caller
 * under CHANGE_POSITION with RESULT_OK, then closes. The title and left icon set in onCreate are
 * replaced in onResume by a title and a marker image taken from the launching intent, because
 * onResume runs after onCreate.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DialogChangePlacemark extends ListActivity 
{	
	private Intent mIntent; 
	/**
	 * Extra key for the chosen row index in the result intent; callers read the index under this
	 * key.
	 */
	public static final String CHANGE_POSITION = "ChangePosition";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	        super.onCreate(savedInstanceState);
	        
			requestWindowFeature(Window.FEATURE_LEFT_ICON);

			setContentView(R.layout.dialog_custom);
			Drawable icon;
			
			if (MainMap.PRO) icon = getResources().getDrawable(R.drawable.app_icon_pro);
			else icon = getResources().getDrawable(R.drawable.app_icon);

			setTitle(getString(R.string.change_location));
			getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);

	        mIntent = new Intent();
			
	        ListView theList = (ListView) findViewById(android.R.id.list);
	    
	        theList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        { 
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	            {
	        		// By now mIntent is the launching intent assigned in onResume, so the result
	        		// carries the caller's extras plus the position, which is the row's index in
	        		// change_location_menu.
	        		mIntent.putExtra(CHANGE_POSITION, position); 
                    setResult(Activity.RESULT_OK, mIntent);
                    finish();
	            }
	        });
	       
	        String[] itemArray = getResources().getStringArray(R.array.change_location_menu);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_row, itemArray);			
	       	theList.setAdapter(adapter);
	       	setListAdapter(adapter);
	       	registerForContextMenu(theList);
	    }
	 
	 protected void onResume()
	 {
		 super.onResume();
		 mIntent = getIntent();
		 String title = mIntent.getStringExtra("DialogPlacemarkMenu");
			setTitle(title);
		 // With no DialogPlacemarkIcon extra, index 0 is used for the marker image lookup.
		 int icon = mIntent.getIntExtra("DialogPlacemarkIcon", 0);
		 Drawable placemarkIcon = MainMap.findMarkerImage(icon);
		 getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, placemarkIcon);
	 }
}
