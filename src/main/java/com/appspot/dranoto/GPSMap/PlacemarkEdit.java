package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * Creates a placemark, or edits the one whose row id comes as the long extra "_id". Save
 * returns the placemark's "_id" with RESULT_OK.
 */
public class PlacemarkEdit extends Activity {

	private static final int ACTIVITY_MARKERS = 1;

	private Long mRowId = null;
	private int mFlag = MainMap.defaultMarker;
	private DataBase dataBase;
	private EditText mTitle, mBody, mLongitude, mLatitude, mAltitude, mDateTime;
	private ImageButton mMarker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placemark_edit);
		setTitle(R.string.placemark_edit);

		dataBase = new DataBase(this);
		mFlag = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.flag_default), mFlag);
		mTitle = (EditText) findViewById(R.id.title);
		mBody = (EditText) findViewById(R.id.body);
		mLongitude = (EditText) findViewById(R.id.longitude);
		mLatitude = (EditText) findViewById(R.id.latitude);
		mAltitude = (EditText) findViewById(R.id.altitude);
		mDateTime = (EditText) findViewById(R.id.date_time);
		mMarker = (ImageButton) findViewById(R.id.marker);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("_id")) {
			mRowId = extras.getLong("_id");
		}
		populateFields();
		mMarker.setImageDrawable(MainMap.findMarkerImage(mFlag));

		mMarker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PlacemarkEdit.this, DialogMarkersList.class);
				i.putExtra("_id", (long) mFlag);
				startActivityForResult(i, ACTIVITY_MARKERS);
			}
		});

		((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Fills the fields from the placemark being edited, or with now and altitude 0 for a new one.
	 */
	private void populateFields() {
		if (mRowId == null) {
			mAltitude.setText("0");
			mDateTime.setText(DataBase.isoDateString());
			return;
		}
		dataBase.open();
		Cursor cursor = dataBase.fetchPlacemark(mRowId);
		if (cursor.getCount() > 0) {
			mTitle.setText(cursor.getString(Constants.COL_TITLE));
			mBody.setText(cursor.getString(Constants.COL_BODY));
			mLongitude.setText(cursor.getString(Constants.COL_LONG));
			mLatitude.setText(cursor.getString(Constants.COL_LAT));
			mAltitude.setText(cursor.getString(Constants.COL_ALT));
			mFlag = cursor.getInt(Constants.COL_FLAG);
			mDateTime.setText(cursor.getString(cursor.getColumnIndexOrThrow(DataBase.KEY_DATE_TIME)));
		}
		cursor.close();
		dataBase.close();
	}

	private void save() {
		String title = mTitle.getText().toString();
		String body = mBody.getText().toString();
		String longitude = mLongitude.getText().toString().trim();
		String latitude = mLatitude.getText().toString().trim();
		String altitude = mAltitude.getText().toString().trim();
		String dateTime = mDateTime.getText().toString();

		dataBase.open();
		long result;
		if (mRowId == null) {
			result = dataBase.createPlacemark(title, body, longitude, latitude, altitude, mFlag, dateTime);
		} else {
			result = dataBase.updatePlacemark(mRowId, title, body, longitude, latitude, altitude, mFlag, dateTime)
					? mRowId : -2;
		}
		dataBase.close();

		if (result == -2) {
			Toast.makeText(this, DataBase.validLat(latitude) ? R.string.placemark_invalid_longitude
					: R.string.placemark_invalid_latitude, Toast.LENGTH_LONG).show();
		} else if (result == DataBase.DUPLICATE) {
			Toast.makeText(this, R.string.placemark_duplicate, Toast.LENGTH_LONG).show();
		} else {
			mRowId = result;
			Intent data = new Intent();
			data.putExtra("_id", result);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ACTIVITY_MARKERS && resultCode == RESULT_OK && intent != null) {
			mFlag = (int) intent.getLongExtra("_id", mFlag);
			mMarker.setImageDrawable(MainMap.findMarkerImage(mFlag));
		}
	}
}
