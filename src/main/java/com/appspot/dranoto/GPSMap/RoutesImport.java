/*
 * Lets the user pick a KML or KMZ file and stores each placemark that carries a line string as a
 * route with its points through ContentProviderDatabase. onCreate loads the saved file name and
 * format from shared preferences, sends the browse button to an Explorer activity, ties the
 * spinner to the file extension and wires the import button to readFile followed by an ImportFile
 * task. readFile opens the typed path into the shared reader in, which onPreExecute drains to size
 * the progress dialog. doInBackground then reopens the file by name, unzipping a KMZ first, and
 * pulls XML events, gathering titles, descriptions and points in routeList and pointsList until
 * each Placemark end tag stores a route. onPostExecute shows a summary built from progressMax and
 * successLines, fields the activity and task share with filename and mFormat.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.utils.FileUtils;
import com.dranoto.explorer.Explorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Imports Paths from a KML file
 */
public class RoutesImport extends Activity implements TextWatcher {

	/**
	 * Static, so it is shared by every instance; onCreate sets it before any import can start.
	 */
	private static ContentProviderDatabase contentDb;
	/**
	 * Read from preferences in getPrefs; it gates the logging and stack traces below.
	 */
	private boolean DEBUG = false;
	private String filename;
	/**
	 * Opened by readFile and read to the end by onPreExecute for line counting only; parsing opens
	 * its own reader.
	 */
	private BufferedReader in;

	private EditText textFileName;
	private Button buttonBrowse;
	private Button buttonImport;
	private Spinner spinnerFormat;

	/**
	 * Spinner position: 0 means KML and 1 means KMZ; any other value makes doInBackground return
	 * without importing.
	 */
	private int mFormat = 0;

	private boolean success = false;
	/**
	 * Counts routes stored rather than lines; it is reset on each import click and again in
	 * doInBackground.
	 */
	private int successLines = 0;

	/**
	 * Default used when no file preference is saved; getPrefs adopts it as filename only when it
	 * contains a slash.
	 */
	private String prefFile = "routes-";
	/**
	 * Holds the dialog maximum and the line count that finalDialog reports; it stays 100 until
	 * onPreExecute sets it.
	 */
	private int progressMax = 100;
	/**
	 * Passed to Explorer as its filter; setFileNameText switches it when the format changes.
	 */
	private String filterPath = ".kml";

	/*
	 * Only let the activity manage cursors before API level 13
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		// HONEYCOMB_MR2 is API level 13, so from that level up the cursor is not handed to the
		// activity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

	/**
	 * Strips the file extension from a file name
	 */
	private String fileBase(String file) {
		String ret = file;
		// Names shorter than 4 characters come back unchanged even with a dot, and only the last
		// extension is cut: "trip.gpx.kml" gives "trip.gpx", "a.kml" gives "a".
		if (file.length() >= 4) {
			if (file.contains(".")) {
				ret = file.substring(0, file.lastIndexOf("."));
			}
		}
		return ret;
	}

	/**
	 * Loads the debug flag, the last import path and the format.
	 */
	private void getPrefs() {
		// Get the default shared preferences
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		prefFile = mPrefs.getString(getString(R.string.file_pref_routes_import),
				prefFile);
		// When filename is still unset, as in onCreate, the stored value is taken only if it looks
		// like a path with a slash, so otherwise the text field starts empty; when filename is
		// already set, the stored value replaces it.
		if (filename == null) {
			if (prefFile.contains("/")) {
				filename = prefFile;
			}
		} else {
			filename = prefFile;
		}

		// Without a stored value the current mFormat is kept; onCreate later applies it to the
		// spinner.
		mFormat = mPrefs.getInt(getString(R.string.format_routes_import), mFormat);
	}

	// We need an Editor object to make preference changes.
	private void setPrefs() {
		// Saves the current path and format so getPrefs restores them next time; commit writes
		// synchronously.
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(getString(R.string.file_pref_routes_import), filename);
		editor.putInt(getString(R.string.format_routes_import), mFormat);

		// Don't forget to commit your edits!!!
		editor.commit();
	}

	/*
	 * Allow user to select import file
	 */
	public void selectFile() {
		// Explorer opens at the current filename and filters by filterPath; its answer comes back
		// in onActivityResult under PICK_REQUEST_CODE.
		Intent newInt = new Intent(this, Explorer.class);
		newInt.putExtra("DIRECTORY_OK", true);
		newInt.putExtra("FILE_FILTER", filterPath);
		newInt.putExtra("FILE_PATH", filename);
		startActivityForResult(newInt, PICK_REQUEST_CODE);
	}

	/**
	 * Request code that onActivityResult uses to recognise the file explorer's result.
	 */
	private static final int PICK_REQUEST_CODE = 0;

	/*
	 * Result from file selection activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_REQUEST_CODE:
			// On OK the returned FILE_PATH replaces filename, or the old one stays if the extra is
			// absent, and the path is shown and saved; a cancel only logs.
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("FILE_PATH")) {
					filename = data.getStringExtra("FILE_PATH");
				}
				File test = new File(filename);
				test.isDirectory();
				textFileName.setText(filename);
				setPrefs();
			} else {
				Log.i("EXPORT", "Back from pick with cancel status");
			}
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routes_import);

		// Must be set before any ImportFile runs, since doInBackground writes through it.
		contentDb = ContentProviderDatabase.getInstance();
		// Preferences load before the views so the text field and spinner can show the saved
		// values.
		getPrefs();
		// Needed by hideSoftKeyboard, which onResume calls after onCreate.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// keep keyboard hidden on start
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		textFileName = (EditText) findViewById(R.id.filename);
		textFileName.setText(filename);

		buttonBrowse = (Button) findViewById(R.id.browse);
		buttonBrowse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch file explorer
				selectFile();
			}
		});
		buttonImport = (Button) findViewById(R.id.import_button);
		buttonImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cleared so the summary counts only routes from this import.
				successLines = 0;
				if (readFile()) {

					// A new task is created per click because an AsyncTask instance can execute
					// only once; it starts only after readFile succeeded.
					new ImportFile().execute();
					if (success) {
						setPrefs();
					}
				}
			}
		});

		spinnerFormat = (Spinner) findViewById(R.id.export_format);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.routes_import_array,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFormat.setAdapter(adapter);
		spinnerFormat.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// When the selection listener fires, setFileNameText rewrites the path's extension to
		// match this format.
		spinnerFormat.setSelection(mFormat);
	}

	/**
	 * 
	 * Read path file
	 * 
	 * @return True if OK
	 */
	public boolean readFile() {
		boolean ret = true;
		// The path is taken from the text field, so edits typed by hand win over the last browsed
		// path.
		filename = textFileName.getText().toString();

		if (filename != null) {
			// Paths shorter than 2 characters are rejected: the field is reset to the home file
			// path, a toast is shown and false stops the import.
			if (filename.length() < 2) {
				filename = FileUtils.getHomeFile().getAbsolutePath();
				textFileName.setText(filename);
				Toast.makeText(getBaseContext(), getString(R.string.invalid_path),
						Toast.LENGTH_LONG).show();
				ret = false;
			} else {
				try {
					File f = new File(filename);
					String name = f.getName();
					// A name holding an apostrophe is thrown into the same catch as an unreadable
					// file, so both give the invalid-path toast and false.
					if (name.contains("'")) {
						throw new Exception("Invalid filename");	
					}
					in = new BufferedReader(new FileReader(f));
				} catch (Exception e) {
					if (DEBUG) {
						e.printStackTrace();
					}
					Toast.makeText(getBaseContext(), getString(R.string.invalid_path),
							Toast.LENGTH_LONG).show();
					ret = false;
					if (DEBUG) {
						Log.d("ImportPlacemarks",
								"Could not read file " + e.getMessage());
					}
				}
			}
		}
		return ret;
	}

	@Override
	protected void onPause() {
		// Saves path and format whenever the activity leaves the foreground.
		setPrefs();
		if (DEBUG) {
			Log.d("ExportRoutes", "Activity onPause");
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideSoftKeyboard();
	}

	/** 
	 * 
	 * Get the state of the software keyboard
	 * @return True if keyboard is displayed
	 * 
	 */
	private boolean getKeyboardState() {
		boolean ret = false;
		// isAcceptingText is taken as the sign that the soft keyboard is showing.
		if (imm.isAcceptingText()) { 
			if (DEBUG) {
				Log.d("IMM","Software Keyboard was shown"); 
			}
			ret = true;
		} else {
			if (DEBUG) {
				Log.d("IMM","Software Keyboard was not shown"); 
			}
		}
		return ret;
	}

	private InputMethodManager imm;

	// Hide the soft keyboard
	private void hideSoftKeyboard() {
		boolean softKeyboard = getKeyboardState();
		if (softKeyboard) {
			// Hides the keyboard through the file field's window token, with no extra flags.
			imm.hideSoftInputFromWindow(textFileName
					.getWindowToken(), 0);
		}

	}

	/**
	 * 
	 * Set filename with correct extension for format
	 * 
	 * @param format
	 */
	private void setFileNameText(int format) {
		// Positions other than 0 and 1 leave ext empty, so the extension is only stripped;
		// "/sdcard/trip.kml" with format 1 becomes "/sdcard/trip.kmz".
		String ext = "";
		switch (format) {
		case 0:
			ext = ".kml";
			break;
		case 1:
			ext = ".kmz";
			break;
		}
		// Updating the filter makes the next browse list files of the newly chosen format.
		filterPath = ext;
		filename = textFileName.getText().toString().trim();
		filename = fileBase(filename) + ext;
		textFileName.setText(filename);
	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The position becomes the format and is persisted at the next setPrefs.
			mFormat = pos;
			setFileNameText(mFormat);
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	public String dateString() {
		Calendar cal = new GregorianCalendar();
		Date now = cal.getTime();
		// The pattern yields 14 digits from year to second, with kk giving hours in the 1 to 24
		// form.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddkkmmss");
		return df.format(now);
	}

	/**
	 * Get the encoding of the input file
	 */
	private String parseEncoding(File file) {
		// Reads the file byte by byte up to the first '>', which ends an XML declaration, and
		// takes the value of encoding="..."; without one, or on any read error, UTF-8 is returned.
		String header = "";
		String encoding = "UTF-8";
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return encoding;
		}
		int n;
		try {
			while ((n = fis.read()) != -1) {
				// Each byte is cast straight to a char, which is enough for the ASCII text of a
				// declaration.
				char c = (char) n;
				header += c;
				if (n == '>') {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return encoding;
		}
		try {
			// A failed close also returns UTF-8, discarding any header already read.
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return encoding;
		}
		if (header.contains("encoding=\"")) {
			// Adding 10 skips the ten characters of encoding=" so that, for example,
			// encoding="ISO-8859-1" yields ISO-8859-1.
			int start = header.indexOf("encoding=\"") + 10;
			int end = header.indexOf("\"", start);
			encoding = header.substring(start, end);
		}
		return encoding;
	}

	/**
	 * AsyncTask to import file as background task
	 * 
	 */
	private class ImportFile extends AsyncTask<Void, Void, Void> {

		/**
		 * routeList gathers the names, descriptions and start or end values of the current
		 * placemark; pointsList holds the points of the latest coordinates element.
		 */
		private RouteArrayList routeList;
		private RoutePointArrayList pointsList;
		/**
		 * Built when the task is constructed, which happens on the UI thread in the import click
		 * handler.
		 */
		private ProgressDialog Dialog = new ProgressDialog(RoutesImport.this);
		private int progressCur = 0;
		/**
		 * Path of the KML extracted from a KMZ; empty for plain KML.
		 */
		private String kmlname = "";

		@Override
		protected void onPreExecute() {
			// how long is file -- get max lines
			String strLine = null;
			int count = 0;
			Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			Dialog.setProgress(progressCur);
			Dialog.setMessage(getString(R.string.importing_start));

			// Counts lines of the already-opened reader on the UI thread so the dialog max is
			// known before parsing; this consumes the reader from readFile(), and parsing later
			// reopens the file by name. The final null read is counted too, so a file of 10 lines
			// gives count 11 and progressMax 10.
			do {
				try {
					strLine = in.readLine();
					count++;
				} catch (IOException e) {
					e.printStackTrace();
					cancel(true);
				}
			} while (strLine != null);
			// count stays 0 only when the very first read throws; then the task is cancelled and
			// the dialog never appears.
			if (count == 0) {
				cancel(true);
			} else {
				// progressMax is the line count, and finalDialog() reports it as the number of
				// lines processed.
				progressMax = count - 1;
				Dialog.setMax(progressMax);
				Dialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... unused) {

			try {
				boolean inLineString = false;
				// For KML the parser reads the chosen file directly.
				String path = filename;
				switch (mFormat) {
				case 0: // kml
					break;
				case 1: // kmz
					// A KMZ is unzipped first, and the extracted KML is read through path while
					// filename keeps the KMZ; an empty result aborts the import with no routes added.
					kmlname = FileUtils.unZipFile(filename);
					if (kmlname.equals("")) {
						return null;
					} else {
						path = kmlname;
						break;
					}
				default:
					return null; // none selected
				}
				successLines = 0;
				BufferedReader pathIn = null;
				int eventType;
				try {
					File f = new File(path);
					FileInputStream fis = new FileInputStream(f);
					// The declared encoding decides how bytes are decoded; an opening failure is
					// only logged in debug mode.
					String encode = parseEncoding(f);
					pathIn = new BufferedReader(new InputStreamReader(fis,
							encode), 4096);

				} catch (Exception e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}

				XmlPullParserFactory factory = null;
				try {
					factory = XmlPullParserFactory.newInstance();
				} catch (XmlPullParserException xmlException) {
					if (DEBUG) {
						xmlException.printStackTrace();
					}
				}

				// get a new parser
				factory.setNamespaceAware(true);
				XmlPullParser xpp;
				try {
					// Each parser setup failure ends the task with no routes added.
					xpp = factory.newPullParser();
				} catch (XmlPullParserException xmlException) {
					if (DEBUG) {
						xmlException.printStackTrace();
					}
					return null;
				}
				try {
					xpp.setInput(pathIn);
				} catch (XmlPullParserException xmlException) {
					if (DEBUG) {
						xmlException.printStackTrace();
					}
					return null;
				}
				try {
					eventType = xpp.getEventType();
				} catch (XmlPullParserException xmlException) {
					if (DEBUG) {
						xmlException.printStackTrace();
					}
					return null;
				}
				boolean inPlacemark = false;
				boolean inFolder = false;
				// Remembers how many titles existed when the current placemark began, so its own
				// names can be dropped if it yields no points.
				int firstTitle = 0;
				routeList = new RouteArrayList();

				// Parse the XML
				while ((eventType != XmlPullParser.END_DOCUMENT)
						&& (!isCancelled())) {
					// The bar follows the parser's current line, so with progressMax set from the
					// line count it nears its end on the last line.
					onProgressUpdate(Integer.valueOf(xpp.getLineNumber()));

					if (eventType == XmlPullParser.START_DOCUMENT) {
						if (DEBUG) {
							System.out.println("Start document");
						}
					} else if (eventType == XmlPullParser.START_TAG) {
						if (DEBUG) {
							System.out.println("Start tag " + xpp.getName());
						}
						// Found a starting xml tag.
						String tag = xpp.getName();

						// Tags compare case-insensitively, and because the parser is namespace
						// aware the name has no prefix.
						if (tag.equalsIgnoreCase("linestring")) {
							inLineString = true;
							if (DEBUG) {
								System.out.println("Start of LineString");
							}
						} else if (tag.equalsIgnoreCase("placemark")) {
							inPlacemark = true;
							// Saved here so an end tag without points clears only the names added
							// inside this placemark.
							firstTitle = routeList.getTitle().size();
							if (DEBUG) {
								System.out.println("tag: " + tag);
							}
						} else if (tag.equalsIgnoreCase("folder")) {
							// Stays set until a route is stored, so a Folder's name can title the
							// placemarks inside it.
							inFolder = true;
						} else if (tag.equalsIgnoreCase("name")) {
							String title = "";
							try {
								eventType = xpp.nextToken();
							} catch (XmlPullParserException xmlException) {
								if (DEBUG) {
									xmlException.printStackTrace();
								}
							} catch (IOException ioException) {
								if (DEBUG) {
									ioException.printStackTrace();
								}
							}
							// The token after a name start tag is expected to be its text; an empty
							// name gives an empty title. Names starting with START or END end the
							// current line string, so their coordinates are not collected as route
							// points.
							title = xpp.getText();
							if (title == null) title = "";
							if (title.startsWith("START")) {
								inLineString = false;
							} else if (title.startsWith("END")) {
								inLineString = false;
							} else {
								// Names outside any Folder or Placemark are not recorded.
								if (inFolder) {
									routeList.setTitle(title);
								} else if (inPlacemark) {
									routeList.setTitle(title);
								}
							}
							if (DEBUG) {
								System.out.println("Title: " + title);
							}

						} else if (tag.equalsIgnoreCase("description")) {
							String desc = "";
							try {
								eventType = xpp.nextToken();
							} catch (XmlPullParserException xmlException) {
								if (DEBUG) {
									xmlException.printStackTrace();
								}
							} catch (IOException ioException) {
								if (DEBUG) {
									ioException.printStackTrace();
								}
							}
							desc = xpp.getText();
							if (desc == null) desc = "";
							// Descriptions outside a placemark are ignored.
							if (inPlacemark) {
								routeList.setText(desc);
							}
							if (DEBUG) {
								System.out.println("setDesc: " + desc);
							}
						} else if (tag.equalsIgnoreCase("coordinates")) {
							String coords = "";
							try {
								eventType = xpp.next();
							} catch (XmlPullParserException xmlException) {
								if (DEBUG) {
									xmlException.printStackTrace();
								}
							} catch (IOException ioException) {
								if (DEBUG) {
									ioException.printStackTrace();
								}
							}
							coords = xpp.getText();
							if (DEBUG) {
								System.out.println("coordinates: " + coords);
							}
							// An empty coordinates element sets explicit start values of "0",
							// which later take precedence over the first point.
							if (inPlacemark) {
								if (coords == null) {
									routeList.setStartLat("0");
									routeList.setStartLon("0");
								} else {
									// Coordinates without commas, or outside a line string such as
									// a single point, add no points.
									if (coords.contains(",")) {
										if (inLineString) {
											// KML coordinates are "lon,lat[,alt]" tuples separated
											// by white space; a tuple without altitude gets 0. For
											// example, "-122.1,37.4,0" gives lon -122.1, lat 37.4,
											// alt 0.
											String delimeter = "\\s+";
											String[] pointsNew;
											pointsNew = coords.trim().split(delimeter);
											int points = pointsNew.length;
											// A fresh list per coordinates element means a
											// placemark with several line strings keeps only the
											// last one's points.
											pointsList = new RoutePointArrayList();
											for (int i = 0; i < points; i++) {
												String delimeter2 = ",";
												String[] latlon;
												latlon = pointsNew[i].split(delimeter2);
												pointsList.setLon(latlon[0]);
												pointsList.setLat(latlon[1]);
												pointsList.setAlt(latlon.length > 2 ? latlon[2] : "0");												
											}
											if (DEBUG) {
												System.out.print("Points: " + points);
											}
										}
									}
								}
							}
						} 
					} else if (eventType == XmlPullParser.END_TAG) {
						if (DEBUG) {
							System.out.println("End tag " + xpp.getName());
						}
						String endTag = xpp.getName();

						if (endTag.equalsIgnoreCase("placemark")) {
							inPlacemark = false;
							// Leaving a placemark also ends any line string it held.
							inLineString = false;
							int points = 0;
							if (pointsList != null) {
								points = pointsList.size();
							}
							// A placemark is stored only if it produced points; placemarks without
							// a line string drop their own names and descriptions, keeping a
							// Folder's name and inFolder for the next placemark.
							if (points == 0) {
								routeList.getTitle().subList(firstTitle, routeList.getTitle().size()).clear();
								routeList.getText().clear();
							} else {
								ContentResolver cr = getContentResolver();
								// A placemark without a name of its own or its Folder's takes the
								// file's base name as its title.
								if (routeList.getTitle().isEmpty()) {
									routeList.setTitle(fileBase(new File(filename).getName()));
								}
								// The description defaults to the first title and is replaced by
								// the first description, with the literal &#160; entity turned
								// into spaces.
								String desc = routeList.getTitle().get(0);

								if (routeList.getText().size() > 0) {
									desc = routeList.getText().get(0);
									desc = desc.replace("&#160;", " ");
								}
	
								// Start and end come from the first and last points unless
								// routeList carries explicit values, such as the zeros set for
								// empty coordinates.
								String startLat = pointsList.getLat().get(0);
								if (routeList.getStartLat().size() > 0) {
									startLat = routeList.getStartLat().get(0);
								}
	
								String startLon = pointsList.getLon().get(0);
								if (routeList.getStartLon().size() > 0) {
									startLon = routeList.getStartLon().get(0);
								}
	
								String endLat = pointsList.getLat().get(points - 1);
								if (routeList.getEndLat().size() > 0) {
									endLat = routeList.getEndLat().get(0);
								}
	
								String endLon = pointsList.getLon().get(points - 1);
								if (routeList.getEndLon().size() > 0) {
									endLon = routeList.getEndLon().get(0);
								}
								if (DEBUG) {
									System.out.println("Adding new route" + routeList.getTitle());
								}
	
								// The route title is the first title plus "-" and a timestamp, and
								// the description is cut to at most 50 characters; the returned id
								// ties each point to this route.
								Long routeId = contentDb.addNewRoute(
										getContentResolver(),
										routeList.getTitle().get(0) + "-" + DataBase.dateString(), 
										desc.substring(0, Math.min(50, desc.length())), 
										0L,
										startLat,
										startLon,
										endLat,
										endLon);
								onProgressUpdate(Integer.valueOf(0));
								for (int pt = 0; pt < points; pt++) {
									if (DEBUG) {
										System.out.println("Adding new route point");
									}
									// The modulo wraps the bar back to zero when a route has more
									// points than the file has lines.
									onProgressUpdate(Integer.valueOf(pt % progressMax));
									// Only latitude and longitude are stored; altitude parsed
									// above is not passed on.
									contentDb.addNewRoutePoint(cr, routeId, pointsList.getLat().get(pt), pointsList.getLon().get(pt));
								}
								successLines++;
	
								// Fresh lists and a cleared folder flag make the next placemark
								// start empty.
								routeList = new RouteArrayList();
								pointsList = null;
								inFolder = false;	
							}
						}
					} else if (eventType == XmlPullParser.TEXT) {
						if (DEBUG) {
							System.out.println("Text " + xpp.getText());
						}
					}
					// A parse error on advancing ends the parse; routes stored before it are kept.
					try {
						eventType = xpp.next();
					} catch (XmlPullParserException xmlException) {
						xmlException.printStackTrace();
						break;
					} catch (IOException ioException) {
						ioException.printStackTrace();
						break;
					}
				}

				if (DEBUG) {
					System.out.println("End document");
				}

				int size = routeList.size();
				progressCur = 0;
				onProgressUpdate(Integer.valueOf(0));
				// At the end the bar's maximum switches to the number of entries left in
				// routeList.
				Dialog.setMax(size);
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Moves the dialog's bar to the given position.
		 */
		public void onProgressUpdate(Integer progress) {
			Dialog.setProgress(progress);

		}

		@Override
		protected void onPostExecute(Void unused) {
			// Dismisses and drops the progress dialog before the summary appears; exceptions here
			// are ignored.
			try {
				Dialog.dismiss();
				Dialog = null;
				finalDialog();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Text edits need no reaction; readFile reads the field when import is pressed.
	 */
	public void afterTextChanged(Editable s) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Reports progressMax as the lines processed and successLines as the routes imported; the
	 * dialog cannot be cancelled, so the user must press OK, which only closes it.
	 */
	private void finalDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.import_routes));
		String message = getString(R.string.processed) + " "
				+ progressMax + " "
				+ getString(R.string.lines) + "\n"
				+ getString(R.string.imported) + " "
				+ successLines;
		dialog.setMessage(message);
		dialog.setIcon(getResources().getDrawable(R.drawable.app_icon));
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

					}
				});
		dialog.show();

	}
}
