/*
 * Lets the user choose a placemark file and its format, then parses it with a SAX handler chosen
 * by the format. Each parsed entry is saved as a placemark on the default marker flag, and a
 * dialog reports the counts. The path and format are kept in the default shared preferences: they
 * are read in onCreate and written on each Import press, before parsing. Browse starts Explorer
 * filtered by the current format's extension, and its answer refills the path field. importFile
 * calls storePlacemarks and then finalDialog, which reads the three counters that storePlacemarks
 * fills.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.appspot.dranoto.utils.FileUtils;
import com.dranoto.explorer.Explorer;

import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

/**
 * Imports placemarks from a GPX, KML or KMZ file onto the default marker and reports how many
 * were imported, were duplicates or were invalid.
 */
public class PlacemarksImport extends Activity {

	/**
	 * Tags the Explorer request, so onActivityResult accepts only its answer.
	 */
	private static final int PICK_REQUEST_CODE = 0;
	// formats, in the order of placemarks_import_array
	private static final int FORMAT_GPX = 0, FORMAT_KMZ = 2;
	/**
	 * Indexed by mFormat, so the order must match placemarks_import_array; index 1 is KML, and
	 * every format except GPX is parsed with KmlXMLHandler.
	 */
	private static final String[] EXTENSIONS = { ".gpx", ".kml", ".kmz" };

	private EditText textFileName;
	private String filename;
	private int mFormat = FORMAT_GPX;
	private int imported, duplicates, invalid;

	/**
	 * When nothing is saved, the path starts at the app's home folder and the format keeps its
	 * current value, GPX.
	 */
	private void getPrefs() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		filename = mPrefs.getString(getString(R.string.file_pref_import), FileUtils.getHome());
		mFormat = mPrefs.getInt(getString(R.string.format_import), mFormat);
	}

	private void setPrefs() {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString(getString(R.string.file_pref_import), filename)
			.putInt(getString(R.string.format_import), mFormat).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placemarks_import);
		setTitle(R.string.import_placemarks);
		// Must run before the field and spinner below are filled, since they show filename and
		// mFormat.
		getPrefs();

		textFileName = (EditText) findViewById(R.id.filename);
		textFileName.setText(filename);

		Spinner spinnerFormat = (Spinner) findViewById(R.id.import_format);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.placemarks_import_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFormat.setAdapter(adapter);
		spinnerFormat.setSelection(mFormat);
		spinnerFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mFormat = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.browse).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PlacemarksImport.this, Explorer.class);
				intent.putExtra(Explorer.DIRECTORY_OK, true);
				intent.putExtra(Explorer.FILE_FILTER, EXTENSIONS[mFormat]);
				intent.putExtra(Explorer.FILE_PATH, textFileName.getText().toString());
				startActivityForResult(intent, PICK_REQUEST_CODE);
			}
		});

		findViewById(R.id.import_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Surrounding spaces are dropped before the path is saved and opened.
				filename = textFileName.getText().toString().trim();
				// Saved before parsing, so the path and format are kept even when the import
				// fails.
				setPrefs();
				importFile();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is tested before data, so a cancelled pick, whose data can be null, leaves
		// the field untouched.
		if (requestCode == PICK_REQUEST_CODE && resultCode == RESULT_OK && data.hasExtra(Explorer.FILE_PATH)) {
			filename = data.getStringExtra(Explorer.FILE_PATH);
			textFileName.setText(filename);
		}
	}

	/**
	 * Parses the file with the format's handler (a KMZ is unzipped beside it first) and stores
	 * its placemarks.
	 */
	private void importFile() {
		String path = filename;
		// The KML extracted beside the KMZ is parsed, while error messages still name the KMZ.
		if (mFormat == FORMAT_KMZ) path = FileUtils.unZipFile(filename);
		DefaultHandler handler = mFormat == FORMAT_GPX ? new GpxXMLHandler() : new KmlXMLHandler();
		PlacemarkArrayList list;
		// GpxXMLHandler keeps its list statically across imports, so clearing it first stops an
		// earlier import's list from being stored again.
		GpxXMLHandler.setPlacemarkList(null); // a file without a gpx root gives no list
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the handlers match localName, which only a namespace-aware parser fills in
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new File(path), handler);
			list = mFormat == FORMAT_GPX ? GpxXMLHandler.getPlacemarkList() : KmlXMLHandler.getPlacemarkList();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.file_not_found) + " " + filename, Toast.LENGTH_LONG).show();
			return;
		}
		storePlacemarks(list);
		finalDialog();
	}

	/**
	 * Each entry becomes a placemark on the default marker; a missing altitude is 0.0 and a
	 * missing time is now.
	 */
	private void storePlacemarks(PlacemarkArrayList list) {
		imported = duplicates = invalid = 0;
		int flag = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(getString(R.string.flag_default), MainMap.defaultMarker);
		DataBase dataBase = new DataBase(this);
		dataBase.open();
		// A null list stores nothing, and the dialog then reports zero of each.
		for (int i = 0; list != null && i < list.size(); i++) {
			// lon comes before lat, in the order createPlacemark takes them; the time goes through
			// isoTime.
			long result = dataBase.createPlacemark(item(list.getTitle(), i, ""), item(list.getDesc(), i, ""),
					item(list.getLon(), i, null), item(list.getLat(), i, null), item(list.getAlt(), i, "0.0"),
					flag, isoTime(item(list.getTime(), i, null)));
			// DUPLICATE is tested first, so it is counted as a duplicate even if its value is
			// negative; any other negative result counts as invalid.
			if (result == DataBase.DUPLICATE) duplicates++;
			else if (result < 0) invalid++;
			else imported++;
		}
		dataBase.close();
	}

	private static String item(ArrayList<String> values, int i, String missing) {
		// Lists of unequal length are tolerated: an index past the end counts as missing, so
		// values ["a"] with i 1 gives missing.
		String value = i < values.size() ? values.get(i) : null;
		return value == null ? missing : value.trim();
	}

	/**
	 * A GPX time ("2011-11-02T23:12:47Z", UTC) in the stored ISO form, or now.
	 */
	private static String isoTime(String time) {
		if (time == null) return DataBase.isoDateString();
		// parse(String) stops after the seconds and ignores what follows, so
		// "2011-11-02T23:12:47Z" and times with fractional seconds both parse, read as UTC.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// The output is in the device time zone: in UTC+1 the example gives
			// "2011-11-03T00:12:47.000+0100Z".
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'").format(utc.parse(time));
		} catch (ParseException e) {
			return DataBase.isoDateString();
		}
	}

	/**
	 * Not cancelable, so OK is the only way out; it returns RESULT_OK and closes the screen.
	 */
	private void finalDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.import_placemarks)
			.setIcon(R.drawable.app_icon)
			.setMessage(getString(R.string.imported) + " " + imported + ", " + getString(R.string.duplicates) + " "
					+ duplicates + ", " + getString(R.string.invalid) + " " + invalid + " " + getString(R.string.placemarks))
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_OK);
					finish();
				}
			})
			.show();
	}
}
