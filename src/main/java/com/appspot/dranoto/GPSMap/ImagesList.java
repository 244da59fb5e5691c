/*
 * Shows the stored marker images as a list, with a thumbnail, a name and a default checkbox on
 * each row, and lets the user view, delete or import images and choose the default marker. Each
 * resume reads the default marker from preferences, resolves it to an image row id through the
 * database, then rebuilds the list adapter. Rows take their thumbnails from the shared
 * MainMap.hmImages map, keyed by image id. Every database use is wrapped in open and close, and
 * imports and deletions keep hmImages in step with the table. Clicking a row's name or thumbnail
 * opens an action dialog that leads to view, delete or set default.
 */
package com.appspot.dranoto.GPSMap;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.dranoto.utils.BitmapUtils;

import java.io.File;

public class ImagesList extends ListActivity {

	protected static final int ACTIVITY = 100;
	private static final int ACTIVITY_IMPORT_IMAGE = 107;
	private static final int MENU = 200;
	private static final int MENU_DELETE = 201;
	private static final int MENU_VIEW = 202;
	private static final int MENU_DEFAULT = 203;
	/**
	 * Ids up to this value are built-in images, and the dialog offers Delete only above it.
	 * confirmDelete refuses ids below 9, which is the same cutoff.
	 */
	private static final Long IMAGES_RESERVED = 8L;
	/**
	 * Starts as the map's default marker and is replaced from preferences in getPrefs. It is also
	 * the fallback id on import and the marker that takes the placemarks of a deleted image.
	 */
	private int FLAG_DEFAULT = MainMap.defaultMarker;
	/**
	 * Size argument passed to BitmapUtils.decodeByteArray when an imported image is turned into a
	 * thumbnail.
	 */
	private int IMAGE_DEFAULT_SIZE = 50;

	private boolean DEBUG = false;
	public Context mContext;

	private DataBase dataBase;
	private Cursor imagesCursor = null;
	private Button buttonImport;
	/**
	 * Row id of the image shown as default. ViewHolder.bind checks only the row whose id equals
	 * it, so null leaves every box unchecked.
	 */
	private Long mRowId = null;
	/**
	 * Decides which result code onKeyDown sends back when Back is pressed.
	 */
	private boolean showRow = false;

	/**
	 * Managed cursors are handed to the framework only below API level 13. On newer levels this
	 * call does nothing.
	 */
	@Override
	public void startManagingCursor(Cursor c) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

	/**
	 * Loads the debug flag and the default marker id from preferences, then looks up the image row
	 * for that marker so mRowId marks the checked row. If the lookup finds nothing, mRowId keeps
	 * its previous value.
	 */
	private void getPrefs() {

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);

		FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default),
				FLAG_DEFAULT);

		Long icon = Long.valueOf(FLAG_DEFAULT);

		dataBase.open();

		Cursor imagesCursor = dataBase.findImageForMarker(icon);
		startManagingCursor(imagesCursor);

		if (imagesCursor.getCount() > 0) {
			imagesCursor.moveToFirst();
			mRowId = imagesCursor.getLong(0);
		}
		imagesCursor.close();

		dataBase.close();

	}

	/**
	 * Writes back only FLAG_DEFAULT. commit is synchronous, so the value is stored before
	 * populateFields rebuilds the list.
	 */
	private void setPrefs() {

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.putInt(getString(R.string.flag_default), FLAG_DEFAULT);

		editor.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, ACTIVITY_IMPORT_IMAGE, 0, R.string.import_image_gps_a);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ACTIVITY_IMPORT_IMAGE:
			startImport();
			break;
		}
		return true;
	}

	private void startImport() {

		Intent mIntent = new Intent(this, ImageImport.class);

		mIntent.putExtra(getString(R.string.import_image), true);
		startActivityForResult(mIntent, ACTIVITY_IMPORT_IMAGE);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_VIEW, 0, R.string.image_view);
		menu.add(0, MENU_DELETE, 0, R.string.image_delete);
		menu.add(0, MENU_DEFAULT, 0, R.string.image_default_marker);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Long imageId;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// info.id is the adapter's row id, which comes from the cursor's _id column.
		imageId = info.id;

		switch (item.getItemId()) {
		case MENU_DELETE:
			showRow = false;
			confirmDelete(imageId);
			break;
		case MENU_VIEW:
			viewImage(imageId);
			break;
		case MENU_DEFAULT:
			// The default is a flag: defaultImage stores the first flag that uses this image.
			defaultImage(imageId);
			break;

		}

		return true;
	}

	/**
	 * Guards deletion in three steps. Ids below 9 and the current default's image are refused
	 * with a toast. Otherwise a dialog showing the image's thumbnail asks for confirmation before
	 * deleteImage runs. For example, id 5 is refused, and id 12 is refused when the default flag
	 * uses image 12.
	 */
	private void confirmDelete(final Long imageId) {

		if (imageId < 9) {
			Toast.makeText(getBaseContext(),
					getString(R.string.image_delete_denied), Toast.LENGTH_LONG)
					.show();

		} else if (imageId.equals(mRowId)) {
			Toast.makeText(getBaseContext(),
					getString(R.string.image_delete_default), Toast.LENGTH_LONG)
					.show();
		} else {

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getResources()
					.getString(R.string.image_delete));

			String dMessage = getResources().getString(
					R.string.image_delete_confirm);

			alertDialog.setMessage(dMessage);

			// Null if the id has no entry in hmImages. The dialog is shown either way.
			Drawable icon = MainMap.hmImages.get(imageId.intValue());

			alertDialog.setIcon(icon);

			alertDialog.setButton(getResources().getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							deleteImage(imageId);

						}
					});

			alertDialog.setButton2(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							return;
						}
					});

			alertDialog.show();

		}
	}

	/**
	 * Points every marker that uses this image to the default's image (mRowId) and moves their
	 * placemarks to FLAG_DEFAULT before deleting the image row, so
	 * no marker or placemark refers to the deleted image. It then drops the thumbnail from
	 * hmImages and reloads the list.
	 */
	private void deleteImage(Long imageId) {

		dataBase.open();

		Cursor markersCursor = dataBase.findMarkersForImage(imageId);
		startManagingCursor(markersCursor);

		Long flag = 0L;

		if (markersCursor.getCount() > 0) {
			while (markersCursor.moveToNext()) {
				// Column 0 of each marker row is the marker whose placemarks move to the default.
				flag = markersCursor.getLong(0);

				// change markers to default image

				dataBase.updateMarkersImage(imageId, mRowId.intValue());
				dataBase.updatePlacemarkMarker(flag, FLAG_DEFAULT);
			}
		}
		markersCursor.close();

		dataBase.deleteImage(imageId);

		dataBase.close();
		// Removed by int key, matching how onActivityResult puts thumbnails into the map.
		MainMap.hmImages.remove(imageId.intValue());

		loadList();
	}

	/**
	 * Sets up the window, the database helper and the import button. The list itself is filled in
	 * onResume, which runs after this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mContext = this.getBaseContext();

		setTitle(getString(R.string.images));

		// requestWindowFeature must run before setContentView, and setFeatureDrawable only after
		// it.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.image_list);

		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON,
				getResources().getDrawable(R.drawable.status_images));

		dataBase = new DataBase(this);

		buttonImport = (Button) findViewById(R.id.import_image);

		buttonImport.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				startImport();
			}
		});
	}

	/**
	 * After a successful import, loads the new image's blob by the returned id, scales it and
	 * caches it in hmImages under the id from column 0, so rows and dialogs can show it. The list
	 * is rebuilt when onResume follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		final int COL_ROW = 0;
		final int COL_BLOB = 1;

		switch (requestCode) {
		case ACTIVITY_IMPORT_IMAGE:

			if (resultCode == RESULT_OK) {

				// add bitmap to hashMap here

				if (intent != null) {
					// "_id" is the new flag or placemark; "imageblob" is the new image. This
					// overwrites mRowId until getPrefs runs again on resume.
					mRowId = intent.getLongExtra("imageblob", FLAG_DEFAULT);

					dataBase.open();

					Cursor blobCursor = dataBase.fetchImageBlob(mRowId);

					startManagingCursor(blobCursor);

					if (blobCursor.moveToFirst()) {

						int key = blobCursor.getInt(COL_ROW);

						byte[] bitmapData = null;
						try {
							bitmapData = blobCursor.getBlob(COL_BLOB);
						} catch (Exception e) {
							if (DEBUG)
								e.printStackTrace();
						}

						Bitmap bitmap = BitmapUtils.decodeByteArray(
								bitmapData, 0, bitmapData.length,
								IMAGE_DEFAULT_SIZE);
						MainMap.hmImages.put(key, new BitmapDrawable(bitmap));

					}

					dataBase.close();

				}
			}

			break;

		}
	}

	/**
	 * Rereads preferences before filling the list, so the checkbox reflects any default set
	 * elsewhere.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		getPrefs();
		populateFields();

	}

	/**
	 * Rebuilds the adapter and registers the list for the long-press menu built in
	 * onCreateContextMenu.
	 */
	private void populateFields() {

		loadList();

		registerForContextMenu(getListView());

	}

	/**
	 * Builds the per-image action dialog. The title and icon come from the image row, and Set
	 * default is always offered. View appears when the file exists or the path is not absolute,
	 * and Delete appears only for ids above IMAGES_RESERVED. A missing absolute file adds a
	 * not-found note to the message instead of View. When path is null, no dialog is shown.
	 */
	private void dialogImage(final Long imageId) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		String dMessage;
		String title = "";
		String path = null;

		try {

			dataBase.open();

			Cursor imagesCursor = dataBase.fetchImage(imageId);

			startManagingCursor(imagesCursor);

			// Any failure in these lookups, such as a missing name column, is caught below and
			// leaves title empty and path null.
			title = imagesCursor.getString(imagesCursor
					.getColumnIndexOrThrow("name"));

			Drawable icon = MainMap.hmImages.get(imageId.intValue());

			dialog.setIcon(icon);

			path = imagesCursor.getString(imagesCursor.getColumnIndex("path"));
			imagesCursor.close();

		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		} finally {
			if (dataBase != null)
				dataBase.close();
		}

		dMessage = getString(R.string.image_action);

		dialog.setTitle(title);

		dialog.setPositiveButton(R.string.image_default,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						defaultImage(imageId);
					}

				});
		File testFile;

		if (path != null) {

			testFile = new File(path);

			if (testFile.exists()) {

				dialog.setNeutralButton(R.string.image_view,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								viewImage(imageId);
							}

						});
			} else {

				// Relative paths are not checked on disk. viewImage treats them as built-in icons
				// and opens them by id.
				if (!path.startsWith("/")) {
					dialog.setNeutralButton(R.string.image_view,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									viewImage(imageId);
								}

							});
				} else {
					dMessage += " " + getString(R.string.image_file_not_found);
				}
			}

			// Comparing the boxed Longs unboxes both sides, so ids 9 and above get Delete,
			// matching the cutoff in confirmDelete.
			if (imageId > IMAGES_RESERVED) {
				dialog.setNegativeButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								confirmDelete(imageId);
							}
						});
			}
			dialog.setMessage(dMessage);

			dialog.show();
		}
	}

	/**
	 * Takes the first marker found for the image, stores column 0 of that row as FLAG_DEFAULT, and
	 * marks the image as checked through mRowId. With no markers, both stay unchanged. Preferences
	 * are saved and the list is rebuilt either way.
	 */
	private void defaultImage(Long imageId) {

		// look up markers from imageId

		dataBase.open();

		Cursor markersCursor = dataBase.findMarkersForImage(imageId);
		startManagingCursor(markersCursor);

		if (markersCursor.getCount() > 0) {
			markersCursor.moveToFirst();

			FLAG_DEFAULT = markersCursor.getInt(0);

			mRowId = imageId;
		}
		markersCursor.close();

		dataBase.close();

		setPrefs();

		populateFields();

	}

	/**
	 * For an absolute path, checks that the file exists, then opens ViewImage with the file path.
	 * Any other path opens ViewImage with the first flag that uses the image as the icon extra. A
	 * null cursor shows a file-not-found toast instead.
	 */
	private void viewImage(Long imageId) {

		Cursor curFile;

		dataBase.open();

		curFile = dataBase.fetchImagesPath(imageId);

		startManagingCursor(curFile);

		dataBase.close();

		if (curFile == null) {
			Toast.makeText(mContext, getString(R.string.file_not_found),
					Toast.LENGTH_LONG).show();
		} else {
			String filePath = curFile.getString(curFile
					.getColumnIndexOrThrow("path"));

			if (filePath.startsWith("/")) {

				File imageFile;

				try {

					imageFile = new File(filePath);

					if (!imageFile.exists()) {

						Toast.makeText(mContext,
								getString(R.string.file_not_found),
								Toast.LENGTH_LONG).show();

						return;
					}

				} catch (Exception e) {
					if (DEBUG)
						Log.d("ImagesList", "imageFile error");
					return;

				}

				Intent imageViewIntent = new Intent(this, ViewImage.class);
				imageViewIntent.putExtra("imageFilePath", filePath);
				startActivity(imageViewIntent);

			} else {

				Intent viewImage = new Intent(this, ViewImage.class);
				// ViewImage takes a flag: the first one that uses this image.
				dataBase.open();
				Cursor flags = dataBase.findMarkersForImage(imageId);
				viewImage.putExtra("icon", flags.moveToFirst() ? flags.getInt(0) : 0);
				flags.close();
				dataBase.close();
				startActivity(viewImage);

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Closes the cursor last set by loadList and the database before the activity goes away.
	 */
	@Override
	protected void onDestroy() {

		if (imagesCursor != null)
			imagesCursor.close();

		if (dataBase != null)
			dataBase.close();

		super.onDestroy();

	}

	/**
	 * Back finishes with RESULT_OK when showRow is set and with RESULT_CANCELED otherwise. Other
	 * keys return false after the superclass has handled them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		if (showRow) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setResult(RESULT_OK);
				finish();
				return true;
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
		}
		return false;
	}

	/**
	 * Each call closes and replaces imagesCursor and the adapter. _id is listed twice so the same
	 * id feeds both the image view and the checkbox, though bindView is overridden and fills them
	 * itself.
	 */
	private void loadList() {

		dataBase.open();
		// Fill the list with whatever images
		// are in the database

		if (imagesCursor != null)
			imagesCursor.close();
		imagesCursor = dataBase.fetchDialogImagesListLite();
		startManagingCursor(imagesCursor);

		// The row id is bound both to the image and to the default checkbox

		String[] from = new String[] { "_id", "_id" };

		// and the views those fields are bound to

		int[] to = new int[] { R.id.image1, R.id.display };

		ImageCursorAdapter adapter = new ImageCursorAdapter(this,
				R.layout.image_row, imagesCursor, from, to);

		setListAdapter(adapter);

		dataBase.close();

		return;
	}

	/**
	 * Reuses the ViewHolder stored in the row view's tag, so the view lookups run only once per
	 * recycled view.
	 */
	public class ImageCursorAdapter extends SimpleCursorAdapter {

		public ImageCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to, 0);

		}

		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder viewHolder = (ViewHolder) view.getTag();

			if (viewHolder == null) {
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}

			viewHolder.bind(cursor, context);

		}
	}

	/**
	 * Caches the three views of a row and binds one cursor row to them. The id from column 0 is
	 * stored as the tag on each view, so the click listeners can read it back.
	 */
	private class ViewHolder {

		final int COL_ROW = 0;

		private CheckBox display;
		private ImageView imageView;
		private TextView textView;

		private Drawable icon;

		public ViewHolder(View view) {

			display = (CheckBox) view.findViewById(R.id.display);
			imageView = (ImageView) view.findViewById(R.id.image1);
			textView = (TextView) view.findViewById(R.id.text1);

		}

		public void bind(Cursor cursor, Context context) {

			Long tag = cursor.getLong(COL_ROW);

			CharSequence name = cursor.getString(cursor
					.getColumnIndex("name"));

			textView.setText(name);
			textView.setTag(tag);

			textView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Long tag = (Long) v.getTag();
					dialogImage(tag);
				}
			});

			// Null when hmImages has no thumbnail for this id, which leaves the image empty.
			icon = MainMap.hmImages.get(tag.intValue());

			imageView.setImageDrawable(icon);

			int minWidth = 150;
			int minHeight = 60;

			imageView.setMinimumWidth(minWidth);
			imageView.setMinimumHeight(minHeight);
			imageView.setTag(tag);

			// Child views are made unfocusable so the list row itself still receives focus and the
			// long-press context menu.
			imageView.setFocusable(false);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Long tag = (Long) v.getTag();
					dialogImage(tag);

				}
			});

			display.setTag(tag);

			// equals compares the Long values, so a null mRowId leaves the box unchecked.
			if (tag.equals(mRowId)) {
				display.setChecked(true);
			} else {
				display.setChecked(false);
			}

			display.setFocusable(false);
			display.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Long tag = (Long) v.getTag();
					defaultImage(tag);
				}
			});
		}
	}
}
