/*
 * Shows a tracks menu as a list dialog and returns the chosen row. onResume takes the title from
 * the track extra, if one is present, and reads the track_list and track_recording extras into
 * flags. loadList, posted through the handler, builds the rows from those flags plus the
 * track_menu array. A tap writes the position into the launching intent, sets it as the result and
 * closes the activity.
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

public class DialogTracks extends ListActivity {

	private ListView theList;
	private Intent mIntent;
	private Handler handler;

	// Requested features
	private boolean trackList = false;
	/**
	 * Changed only when the track_recording extra is present; otherwise it keeps its value from an
	 * earlier onResume.
	 */
	private boolean trackRecording = false;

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

		// If there is an extra, we are displaying info for only one track
		String title;
		if (mIntent.hasExtra(getString(R.string.track))) {
			title = mIntent.getStringExtra(getString(R.string.track));
		} else {
			title = getString(R.string.tracks);
		}
		// Only the presence of this extra counts, not its value.
		if (mIntent.hasExtra(getString(R.string.track_list))) {
			trackList = true;
		} else {
			trackList = false;
		}
		if (mIntent.hasExtra(getString(R.string.track_recording))) {
			trackRecording = mIntent.getBooleanExtra(getString(R.string.track_recording), trackRecording);
		}

		setTitle(title);
		Drawable tracksIcon = getResources().getDrawable(R.drawable.layer_tracks);
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, tracksIcon);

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

		// Add items to menu depending on track state
		if (trackList) {
			// With trackList the three state rows come first, so the first track_menu item is at
			// position 3; without it, it is at position 0.
			items.add(getString(R.string.track_list));
			items.add(getString(R.string.track_hide));
			// The third row toggles its label between stop and start recording, depending on the
			// current recording state.
			if (trackRecording) {
				items.add(getString(R.string.stop_rec));
			} else {
				items.add(getString(R.string.start_rec));
			}
		}

		for (String str : getResources().getStringArray(R.array.track_menu)) {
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
			// The position goes back under the DialogRouteMenu key, the same key DialogRoutes
			// uses, and it counts the three state rows when they are shown.
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Get selected item
				mIntent.putExtra("DialogRouteMenu", position);
				// menu selection, return with intent
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}
}
