/*
 * Shows the data management menu as a list and opens a screen for each row. The rows lead to
 * export screens for placemarks, routes and tracks, the fusion list, import screens for
 * placemarks, routes and images, and the database screen. Rows map to screens only by position, so
 * the order of the data_management string array must match the switch.
 */
package com.appspot.dranoto.GPSMap;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dranoto.fusion.FusionList;

public class DialogDataManagement extends ListActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_LEFT_ICON);
	        setContentView(R.layout.dialog_custom);
	        // Base context captured for the click handler, where it builds each screen's intent.
	        final Context mContext = getBaseContext();
			Drawable icon;
			
			// The left icon follows the PRO flag.
			if (MainMap.PRO) icon = getResources().getDrawable(R.drawable.app_icon_pro);
			else icon = getResources().getDrawable(R.drawable.app_icon);

			setTitle(getString(R.string.data_management));
			getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);

	        ListView theList = (ListView) findViewById(android.R.id.list);
	    
	        theList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        { 
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	            {
	                Intent myIntent = null;
	                // Positions beyond 7 match no case and do nothing; myIntent stays null.
	                switch (position)
	                {
						case 0: myIntent = new Intent(mContext, PlacemarksExport.class); startActivity(myIntent); break;
						case 1: myIntent = new Intent(mContext, RoutesExport.class); startActivity(myIntent); break;
						case 2: myIntent = new Intent(mContext, TracksExport.class); startActivity(myIntent); break;
						case 3: myIntent = new Intent(mContext, FusionList.class); startActivity(myIntent); break;
						case 4: myIntent = new Intent(mContext, PlacemarksImport.class); startActivity(myIntent); break;
						case 5: myIntent = new Intent(mContext, RoutesImport.class); startActivity(myIntent); break;
						case 6: myIntent = new Intent(mContext, ImageImport.class); startActivity(myIntent); break;
						case 7: myIntent = new Intent(mContext, DatabaseList.class); startActivity(myIntent); break;
	                } // switch
	             } // onItemClick
	           }); // theList.setOnItemClickListener
	       
	        String[] itemArray = getResources().getStringArray(R.array.data_management);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_row, itemArray);			
	       	theList.setAdapter(adapter);
	       	setListAdapter(adapter);
	       	registerForContextMenu(theList);
	    }

}
