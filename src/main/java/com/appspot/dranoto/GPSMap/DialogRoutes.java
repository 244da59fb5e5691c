/*
 * Shows a routes menu as a list dialog and returns the chosen row. onResume chooses one of three
 * menus from the intent: the route_list extra gives the route_menu array, a route extra gives
 * route_status_menu for one named route, and otherwise the rows depend on the routes_displayed and
 * routes_for_placemark flags. The rows are built in loadList, posted through the handler. A tap
 * stores the position and the routes_displayed flag in the launching intent, sets that intent as
 * the result and finishes.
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

public class DialogRoutes extends ListActivity {

	private ListView theList;
	private Intent mIntent;
	private Handler handler;

	// Requested features
	private boolean routesLoaded = false;
	private boolean hasRoute = false;
	private boolean singleRoute = false;
	/**
	 * When both the route_list and route extras are present, this flag wins in loadList and the
	 * title becomes the generic routes text.
	 */
	private boolean routesList = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Using a custom title bar
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialog_custom);
		handler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Get the passed in intent
		mIntent = getIntent();

		// Each flag keeps its current value as the default when its extra is missing.
		routesLoaded = mIntent.getBooleanExtra(getString(R.string.routes_displayed), routesLoaded);
		hasRoute = mIntent.getBooleanExtra(getString(R.string.routes_for_placemark), hasRoute);

		// If there is an extra, we are displaying info for only one route
		String title;
		if (mIntent.hasExtra(getString(R.string.route))) {
			singleRoute = true;
			title = mIntent.getStringExtra(getString(R.string.route));
		} else {
			title = getString(R.string.routes);
		}
		// Tested after the single-route case so that its title replaces the route name.
		if (mIntent.hasExtra(getString(R.string.route_list))) {
			routesList = true;
			title = getString(R.string.routes);
		}
		setTitle(title);
		Drawable routesIcon = getResources().getDrawable(R.drawable.layer_routes);
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, routesIcon);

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

		// The order of these tests sets precedence: route list first, then single route, then the
		// state-driven rows.
		if (routesList) {
			for (String str : getResources().getStringArray(R.array.route_menu)) {
				items.add(str);
			}
		} else if (singleRoute) {
			for (String str : getResources().getStringArray(R.array.route_status_menu)) {
				items.add(str);
			}
		} else {
			// Add items to menu depending on routes state
			items.add(getString(R.string.route_new));
			// Row positions shift with state: with routesLoaded false and hasRoute true, the
			// saved-routes row sits at position 1 instead of 2.
			if (routesLoaded) {
				items.add(getString(R.string.route_hide));
			}
			if (hasRoute) {
				items.add(getString(R.string.routes_saved));
			}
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
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Get selected item
				mIntent.putExtra("DialogRouteMenu", position);
				// Echoes the flag read in onResume, or false if it was never sent, so the caller
				// gets it back beside the position stored under DialogRouteMenu.
				mIntent.putExtra(getString(R.string.routes_displayed), routesLoaded);
				// menu selection, return with intent
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}
}
