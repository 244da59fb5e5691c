/*
 * Lists every track from the content provider with a checkbox bound to its "display" column, and
 * shows a "selected/total" counter. onResume reads preferences and then runs populateFields, which
 * recomputes the counts and rebuilds the list adapter from a fresh cursor. Ticking a row writes
 * through the shared static contentDb and refreshes only the counter. The display-all button reads
 * the counters left by the last calcTracks to choose between showing and hiding all tracks, then
 * repopulates the screen.
 */
package com.appspot.dranoto.GPSMap;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.appspot.dranoto.providers.ContentProviderDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TracksListExport extends ListActivity {

	private boolean DEBUG = false;

	private Context mContext;
	private SharedPreferences mPrefs;

	private boolean trackRecording = false;
	private static ContentProviderDatabase contentDb;
	private Button trackButton;
	private int FLAG_DEFAULT = 5;
	private TextView txtTotalTracks;

	private int totalTracks = 0;
	private int selectedTracks = 0;

	private int prefSort = 0;
	private String prefDir = "DESC";
	protected static final int FILTER_ACTIVITY = 100;
	InputMethodManager imm;

	public TracksListExport() {
	}

	/**
	 * From HONEYCOMB_MR2 on, cursors passed here are not handed to the activity, so it neither
	 * deactivates nor requeries them across stop and restart; their closing is left to the
	 * callers.
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

	/******************************************************************************
	 * Read preferences for activity
	 * ****************************************************************************
	 */
	private void getPrefs() {
		// Each value falls back to the field's current value, except debug, which falls back to
		// false, and sort direction, which always falls back to "DESC".
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		trackRecording = mPrefs.getBoolean(getString(R.string.track),
				trackRecording);
		FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default),
				FLAG_DEFAULT);
		prefSort = mPrefs.getInt(getResources().getString(
				R.string.track_sort_field), prefSort);
		prefDir = mPrefs.getString(getResources().getString(
				R.string.track_sort_dir), "DESC");

	}

	/******************************************************************************
	 * Set preferences after activity
	 * ****************************************************************************
	 */
	private void setPrefs() {
		// Only the recording flag and the sort field and direction are written; DEBUG and
		// FLAG_DEFAULT are read but never stored. commit() writes synchronously before returning.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.putBoolean(mContext.getString(R.string.track), trackRecording);

		editor.putInt(getString(R.string.track_sort_field), prefSort);
		editor.putString(getString(R.string.track_sort_dir), prefDir);

		editor.commit();
	}

	/******************************************************************************
	 * Calculate number of selected tracks and total number of tracks
	 * ****************************************************************************
	 */
	public void calcTracks() {

		// If either query throws, the exception is swallowed and the counters keep their previous
		// values. The label below is still rewritten with them.
		try {
			// Get the total number of tracks
			totalTracks = contentDb.totalTracks(getContentResolver());
			selectedTracks = contentDb.selectedTracks(getContentResolver());
		} catch (Exception e) {
		}

		// With 3 of 10 tracks shown, the label reads "3/10". txtTotalTracks is set at the end of
		// onCreate, so this must not run before then.
		txtTotalTracks.setText(String.valueOf(selectedTracks) + "/"
				+ String.valueOf(totalTracks));
	}

	/******************************************************************************
	 * onCreate Activity
	 * ****************************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list_export);
		mContext = getBaseContext();

		contentDb = ContentProviderDatabase.getInstance();

		trackButton = (Button) findViewById(R.id.ok_button);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		final Button buttonDisplayAll = (Button) findViewById(R.id.display_all);
		buttonDisplayAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// When every track is already shown, all are hidden; otherwise all are shown.
					// For example, 3/10 becomes 10/10, and a second click gives 0/10. With no
					// tracks at all, 0 == 0, so the hide branch runs.
					if (selectedTracks == totalTracks) {
						contentDb.updateTrackDisplayAll(getContentResolver(),
								false);
					} else {
						contentDb.updateTrackDisplayAll(getContentResolver(),
								true);
					}

				} catch (SQLException e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}
				// Repopulates even when the update failed, so the list and counter show whatever
				// the provider now holds.
				populateFields();
			}
		});

		trackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		txtTotalTracks = (TextView) findViewById(R.id.total_tracks);
	}

	/******************************************************************************
	 * onPause Activity
	 * ****************************************************************************
	 */
	@Override
	protected void onPause() {
		if (DEBUG) {
			Log.d("TracksList", "Activity onPause");
		}
		super.onPause();
	}

	/******************************************************************************
	 * onResume Activity
	 * ****************************************************************************
	 */
	@Override
	protected void onResume() {
		if (DEBUG) {
			Log.d("TracksList", "Activity onPause");
		}
		super.onResume();
		// Preferences are read before populating so that DEBUG is set for the rows' error
		// handling. onRestoreInstanceState runs before onResume, so the prefSort restored from the
		// bundle is replaced here by the stored preference.
		getPrefs();
		populateFields();
	}

	private void populateFields() {
		calcTracks();
		loadList();
		// This runs on every repopulate, not only once in onCreate.
		registerForContextMenu(getListView());
	}

	/******************************************************************************
	 * onSaveInstance Activity
	 * ****************************************************************************
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// A zero sort field is not saved. The restore path's getInt then yields 0 for the missing
		// key, so the result is the same.
		if (prefSort != 0)
			outState.putInt("PREFSORT", prefSort);
		super.onSaveInstanceState(outState);
	}

	/******************************************************************************
	 * onRestoreInstance Activity
	 * ****************************************************************************
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		prefSort = savedInstanceState != null ? savedInstanceState
				.getInt("PREFSORT") : 0;
	}

	/******************************************************************************
	 * Load track list
	 * ****************************************************************************
	 */
	private void loadList() {

		// Each call queries a new cursor. The from/to column mapping below is passed on, but
		// bindView is overridden and fills the rows through ViewHolder instead.
		Cursor tracksCursor = contentDb.fetchAllTracks(getContentResolver());

		startManagingCursor(tracksCursor);

		TrackCursorAdapter shows = new TrackCursorAdapter(this,
				R.layout.track_export_row, tracksCursor, new String[] {
						"display",
						"title",
						"start_time" }, new int[] {
						R.id.display, R.id.text1, R.id.text2 });

		// the cursor of the list it replaces is closed here, as no one manages it from API 13 on
		if (getListAdapter() != null) ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		// The old adapter's cursor has already been closed at this point, so the old adapter must
		// not be used after it is replaced.
		setListAdapter(shows);

	}

	/******************************************************************************
	 * formatDateTime - Change date format from ISO to Date, Time
	 * ****************************************************************************
	 */
	private String formatDateTime(String dt) {

		java.util.Date tempD = new java.util.Date();

		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

		try {
			tempD = format.parse(dt);

		} catch (ParseException e1) {
			if (DEBUG) {
				e1.printStackTrace();
			}

		}

		// Format date and time separately
		String d = "";
		String t = "";

		// The date uses the locale's short style, while the time uses the fixed pattern below.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
				Locale.getDefault());
		try {
			d = df.format(tempD);

		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		// "kk" counts hours from 1 to 24, so five minutes past midnight shows as "24:05:00".
		DateFormat df1 = new SimpleDateFormat("kk:mm:ss");
		try {
			t = df1.format(tempD);

		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		return d + " " + t;
	}

	/**
	 * On a selection, it stores the preferences and rebuilds the list. No listener of this type is
	 * attached in this activity's own setup.
	 */
	public class MyOnFieldItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			setPrefs();
			loadList();
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	/******************************************************************************
	 * TrackCursorAdapter
	 * ****************************************************************************
	 */
	public class TrackCursorAdapter extends SimpleCursorAdapter {
		public TrackCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			// Flags 0 registers no content observer, so the list changes only when loadList builds
			// a new adapter.
			super(context, layout, c, from, to, 0);
		};

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// The holder is cached in the row's tag, so findViewById runs only the first time a
			// recycled row is bound.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}
			viewHolder.bind(cursor, context);

		}

	}

	/******************************************************************************
	 * Class ViewHolder
	 * ****************************************************************************
	 */
	private class ViewHolder {
		private CheckBox display;
		private TextView textView;
		private TextView dateView;

		public ViewHolder(View view) {
			display = (CheckBox) view.findViewById(R.id.display);
			textView = (TextView) view.findViewById(R.id.text1);
			dateView = (TextView) view.findViewById(R.id.text2);

		}

		public void bind(Cursor cursor, Context context) {

			// The row's _id is put on all three views. The checkbox listener reads it back to know
			// which track to update.
			Long tag = cursor.getLong(cursor
					.getColumnIndex("_id"));
			int color = cursor.getInt(cursor
					.getColumnIndex("color"));
			display.setBackgroundColor(color);

			String name = cursor.getString(cursor
					.getColumnIndex("title"));
			textView.setText(name);
			textView.setTag(tag);

			String date = cursor.getString(cursor
					.getColumnIndex("start_time"));
			dateView.setText(formatDateTime(date));
			dateView.setTag(tag);

			int show = cursor.getInt(cursor
					.getColumnIndex("display"));
			display.setTag(tag);
			// Only the value 1 counts as shown; any other stored value leaves the box unticked.
			boolean checked = (show == 1);

			// The selected state mirrors the database before setChecked runs. A recycled row still
			// carries its previous listener, which already sees the new tag. When that listener
			// fires during setChecked, it finds isChecked equal to isSelected and writes nothing.
			display.setSelected(checked);
			display.setChecked(checked);

			display.setFocusable(true);
			display.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton checkBox,
						boolean isChecked) {

					long tag = (Long) checkBox.getTag();

					try {
						boolean current = checkBox.isSelected();

						// Only a user toggle differs from the stored state. The listener then
						// writes it, records it as the new selected state, and updates the counter
						// without reloading the list.
						if (isChecked != current) {
							contentDb.updateTrackDisplay(getContentResolver(),
									tag, isChecked);
							checkBox.setSelected(isChecked);
							calcTracks();
						}
					} catch (Exception e) {
						if (DEBUG) {
							e.printStackTrace();
						}
					}
				}
			});
		}

	}

}
