/*
 * Shows a placemark menu as a list dialog and hands the tapped row back to the caller. onResume
 * reads the title, the icon number and the two feature flags from the launching intent, then posts
 * loadList through the handler so the rows are built after onResume has returned. loadList
 * assembles the rows and installs a click listener that writes the row position into that same
 * intent, sets it as the result and closes the activity.
 */
package com.appspot.dranoto.GPSMap;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class DialogPlacemark extends ListActivity {

	private ListView theList;
	private Intent mIntent;
	private Handler handler;

	// Requested features
	private boolean mockLocation = false;
	/**
	 * Set only by whether the placemark_list extra is present, whatever its value; when true,
	 * loadList puts one extra row in front of the standard items.
	 */
	private boolean placemarkList = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Using a custom title bar
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// requestWindowFeature has to run before this call, since Android rejects feature requests
		// once content is set.
		setContentView(R.layout.dialog_custom);
		handler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Get the passed in intent
		mIntent = getIntent();
		String title = mIntent.getStringExtra("DialogPlacemarkMenu");
		setTitle(title);
		int icon = mIntent.getIntExtra("DialogPlacemarkIcon", 0);
		// The icon extra defaults to 0 when absent and is turned into a drawable by
		// MainMap.findMarkerImage.
		Drawable placemarkIcon = MainMap.findMarkerImage(icon);
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, placemarkIcon);

		// Passing the field as the default keeps its earlier value when the extra is missing.
		mockLocation = mIntent.getBooleanExtra(getString(R.string.mock_location), mockLocation);

		if (mIntent.hasExtra(getString(R.string.placemark_list))) {
			placemarkList = true;
		} else {
			placemarkList = false;
		}
		theList = (ListView) findViewById(android.R.id.list);
		theList.setFocusable(true);
		handler.post(runLoadList());
	}

	private Runnable runLoadList() {
		return new Runnable() {
			public void run() {
				// Load the menu items.
				loadList();
			}
		};
	}

	private void loadList() {
		ArrayList<String> items = new ArrayList<String>();
		String[] stdItems = getResources().getStringArray(R.array.placemark_menu);

		// Add list of saved placemarks (if selected)
		if (placemarkList) {
			items.add(getString(R.string.placemark_list));
		}

		// Turn on/off mock location
		if (mockLocation) {
			// Overwrites the sixth standard entry, so placemark_menu must hold at least six
			// strings; with the saved-placemarks row in front, this entry shows at position 6.
			stdItems[5] = getString(R.string.real_location);
		}

		for (String str : stdItems) {
			items.add(str);
		}

		int size = items.size();
		String[] myMenu = new String[size];
		for (int i = 0; i < size; i++) {
			myMenu[i] = items.get(i);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_row, myMenu);
		theList.setAdapter(adapter);
		setListAdapter(adapter);
		registerForContextMenu(theList);
		theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// position counts the optional leading row: with placemarkList true, position 0 is the
			// saved-placemarks row and position 1 is the first standard item. The key that carried
			// the title string now carries this int.
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Get selected item
				mIntent.putExtra("DialogPlacemarkMenu", position);
				// menu selection, return with intent
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}
}
