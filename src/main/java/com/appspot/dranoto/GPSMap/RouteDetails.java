/*
 * Shows one stored route's title, start and stop coordinates, date and color, loaded by the "_id"
 * extra of the starting intent and edited in place. loadRoute fills the fields and records the
 * route's color in both iColor and origColor. The color picker writes each chosen color at once to
 * preferences and to the route. Confirm saves only a non-empty title. Cancel writes origColor
 * back, undoing picker changes. Delete asks first, then removes the route and its points.
 */
package com.appspot.dranoto.GPSMap;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.Route;
import com.appspot.dranoto.providers.RoutePoint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RouteDetails extends Activity {

	/**
	 * Starts from MainMap.DEBUG, then getPrefs replaces it with the stored debug preference before
	 * any view is built.
	 */
	private boolean DEBUG = MainMap.DEBUG;

	private Context mContext;
	private SharedPreferences mPrefs;
	private EditText mTitleText;
	private Long mRouteId;
	private EditText mStartLat;
	private EditText mStopLat;
	private EditText mStartLon;
	private EditText mStopLon;
	private ColorPickerDialog dialogColor;
	/**
	 * Current route color: set by loadRoute and by the picker's Ok, and stored to preferences by
	 * changeColor before the picker opens.
	 */
	private Integer iColor;
	private EditText mDateText;
	private ImageView mRouteColor;

	private InputMethodManager imm;

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getBaseContext();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard closed when the screen first appears, although the title field
		// can take focus.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		getPrefs();

		setContentView(R.layout.route_details);

		mTitleText = (EditText) findViewById(R.id.route_title);
		mStartLat = (EditText) findViewById(R.id.start_lat);
		// Coordinates and date are display-only; making them unfocusable leaves the title as the
		// only editable field.
		mStartLat.setFocusable(false);
		mStartLon = (EditText) findViewById(R.id.start_lon);
		mStartLon.setFocusable(false);
		mStopLat = (EditText) findViewById(R.id.stop_lat);
		mStopLat.setFocusable(false);
		mStopLon = (EditText) findViewById(R.id.stop_lon);
		mStopLon.setFocusable(false);
		mDateText = (EditText) findViewById(R.id.date_time);
		mDateText.setFocusable(false);

		mRouteColor = (ImageView) findViewById(R.id.route_color);
		Drawable dw=getResources().getDrawable(R.drawable.show_background);
		mRouteColor.setImageDrawable(dw);
		mRouteColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				changeColor();
			}
		});

		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				String mTitle = mTitleText.getText().toString();

				// An empty title is not saved; a toast is shown and the screen still closes,
				// because finish runs on both branches.
				if (mTitle != null && mTitle.length() > 0) {
					ContentProviderDatabase contentDb = ContentProviderDatabase.getInstance();
					ContentResolver cr = getContentResolver();
					// Only the title is written here; color changes were already saved when the
					// picker's Ok was pressed.
					contentDb.updateRouteTitle(cr, mTitleText.getText().toString(), mRouteId);
				} else {
					Toast.makeText(mContext, getString(R.string.route_title_empty), Toast.LENGTH_LONG).show();
				}
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mRouteId != null) { // restore the route's original color
					ContentProviderDatabase contentDb = ContentProviderDatabase.getInstance();
					ContentResolver cr = getContentResolver();
					// origColor holds the color read in loadRoute, so this undoes every color the
					// picker wrote during this visit.
					contentDb.updateRouteColor(cr, origColor, mRouteId);
				}
				finish();
			}
		});

		ImageButton buttonDelete = (ImageButton) findViewById(R.id.delete_route);
		buttonDelete.setImageDrawable(getResources().getDrawable(R.drawable.delete_marker));
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmDelete(mRouteId);
			}
		});

		// The id comes from the start intent, which survives recreation.
		// Without an "_id" extra mRouteId stays null; confirm and color updates then pass null,
		// and Delete would fail unboxing it.
		if (mRouteId == null) {
			try {
				if(getIntent().hasExtra("_id")) {
					Bundle extras = getIntent().getExtras();
					if(extras !=null) {
						mRouteId = extras.getLong("_id");
						loadRoute(mRouteId);
						if (DEBUG) Log.d("PlacemarkEdit", "mRouteId="+mRouteId);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void getPrefs() {
		// Get the xml/preferences.xml preferences
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
	}

	/**
	 * The route id is captured as final so the dialog's Delete button can pass it to deleteRoute
	 * after this method returns.
	 */
	private void confirmDelete(final long mRow) {
		AlertDialog alertDialog = new AlertDialog.Builder(RouteDetails.this).create();
		alertDialog.setTitle(getResources().getString(R.string.menu_delete_route));
		String dMessage = getResources().getString(R.string.menu_delete_route_confirm);
		alertDialog.setMessage(dMessage);

		alertDialog.setButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Deletes the route and its points and closes the screen; Cancel does nothing but dismiss.
				deleteRoute(mRow);
			}
		});

		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	private void deleteRoute(long route_id) {
		ContentResolver cr = getContentResolver();
		// The route row is matched by its own _id, then its points by their route_id column, and
		// finish closes the screen.
		cr.delete(Route.Routes.CONTENT_URI, "_id=?", new String[]{String.valueOf(route_id)});
		cr.delete(RoutePoint.RoutePoints.CONTENT_URI, "route_id=?", new String[]{String.valueOf(route_id)});
		finish();
	}
	
	private void changeColor() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();
		// Saving the current color first makes dialogColorDisplay open the picker on it, since the
		// picker reads this same preference key.
		editor.putInt(getString(R.string.route_color), iColor);
		editor.commit();
		dialogColorDisplay();
	}
	/**
	 * The route's color as loaded, kept apart from iColor so Cancel can restore it.
	 */
	private Integer origColor;
	private void loadRoute(long route_id) {
		String[] projection = { "title", "text",
				"color", "date_time", "slat", "slon", "dlat", "dlon"};
				String selection = "_id=?";
				String[] selectionArgs = { String.valueOf(route_id) };

				Cursor routeCursor = getContentResolver().query(Route.Routes.CONTENT_URI, projection, selection, selectionArgs, null);
				// When no row matches, the fields stay blank and iColor and origColor stay null.
				if (routeCursor.moveToFirst()) {
					mTitleText.setText(routeCursor.getString(routeCursor.getColumnIndexOrThrow("title")));
					// Coordinates are read as strings and shortened by shortT before display.
					mStartLat.setText(shortT(routeCursor.getString(routeCursor.getColumnIndexOrThrow("slat"))));
					mStartLon.setText(shortT(routeCursor.getString(routeCursor.getColumnIndexOrThrow("slon"))));
					mStopLat.setText(shortT(routeCursor.getString(routeCursor.getColumnIndexOrThrow("dlat"))));
					mStopLon.setText(shortT(routeCursor.getString(routeCursor.getColumnIndexOrThrow("dlon"))));
					mDateText.setText(formatDateTime(routeCursor.getString(routeCursor.getColumnIndexOrThrow("date_time"))));

					iColor = routeCursor.getInt(routeCursor.getColumnIndexOrThrow("color"));
					// Both start equal; only iColor moves as the user picks colors.
					origColor = iColor;
					mRouteColor.setBackgroundColor(iColor);
				}
				routeCursor.close();
	}
	
	private void dialogColorDisplay() {
		// Opens on the stored route_color preference, falling back to iColor when the key is
		// absent.
		dialogColor = new ColorPickerDialog(RouteDetails.this, mPrefs.getInt(getString(R.string.route_color), iColor));
		dialogColor.setAlphaSliderVisible(true);
		dialogColor.setButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = mPrefs.edit();
				// Ok updates three places in turn: the preference, the route row through the
				// content provider, and the on-screen swatch.
				iColor = dialogColor.getColor();
				editor.putInt(getString(R.string.route_color), iColor);
				editor.commit();
				try {
					ContentProviderDatabase contentDb = ContentProviderDatabase.getInstance();
					ContentResolver cr = getContentResolver();
					contentDb.updateRouteColor(cr, iColor, mRouteId);
					mRouteColor.setBackgroundColor(iColor);
				} catch (Exception e) {
					// A failed update is swallowed; the trace is printed only in debug mode, and
					// the swatch keeps its old color.
					if (DEBUG) e.printStackTrace();
				}
			}
		});
		dialogColor.show();
	}

	private String formatDateTime(String dt) {
		Date tempD = new Date(); // falls back to the current time if parsing fails
		// Expects a literal T between date and time, milliseconds, a numeric zone offset, then a
		// literal trailing Z; any string that fails to parse leaves tempD at the current time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
		try {
			tempD = format.parse(dt);
		} catch (ParseException e1) {
			if (DEBUG) e1.printStackTrace();
		}

		String d = "";
		String t = "";
		// The date part uses the locale's short style; the time part uses the kk pattern, whose
		// hours run from 1 to 24, and the two are joined by a space.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		try {
			d = df.format(tempD);
		} catch (Exception e) {
			if (DEBUG) e.printStackTrace();
		}
		DateFormat df2 = new SimpleDateFormat("kk:mm:ss");
		try {
			t = df2.format(tempD);
		} catch (Exception e) {
			if (DEBUG) e.printStackTrace();
		}
		return d + " " + t;
	}
	
	private String shortT(String text) { // cut the coordinate to a few decimal places
		int len = 7;
		// Keeps up to six characters after the dot; e.g. "12.3456789" gives pos 2 and len 9,
		// returning "12.345678". Without a dot pos is -1, so the first six characters are kept.
		int pos = text.indexOf(".");
		len = len + pos;
		// A value already short enough, such as "45.1", is returned whole.
		if (text.length() < len) len = text.length();
		return text.substring(0, len);
	}
	
	private void hideSoftKeyboard() {
		boolean keyboardUp = getKeyboardState();
		if (keyboardUp) {
			imm.hideSoftInputFromWindow(mTitleText.getWindowToken(), 0);
		}
	}
	
	private boolean getKeyboardState() {
		boolean keyboardShown;
		// isAcceptingText is taken as the sign that the keyboard is up; both outcomes are logged
		// whatever the debug setting.
		if (imm.isAcceptingText()) {
			Log.d("IMM", "Software Keyboard was shown");
			keyboardShown=true;
		} else {
			Log.d("IMM", "Software Keyboard was not shown");
			keyboardShown=false;
		}
		return keyboardShown;
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus){ 
		// Runs each time the window regains focus, for example after a dialog closes, so the
		// keyboard stays hidden.
		if (hasFocus) hideSoftKeyboard(); 
	}

}
