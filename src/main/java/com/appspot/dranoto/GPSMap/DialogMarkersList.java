/*
 * A list screen of markers from which the user picks one. Tapping a row's name, image or checkbox
 * returns that row's id as "_id" in a RESULT_OK intent and finishes. onCreate starts LoadList, an
 * AsyncTask that shows a spinner, waits briefly off the UI thread, then dismisses the spinner and
 * registers the list for a context menu. The list itself is built on the UI thread by loadList on
 * every resume. Each row's image comes from MainMap.findMarkerImage using the row id, and the row
 * matching the id from saved state or the launching intent is shown checked.
 */
package com.appspot.dranoto.GPSMap;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class DialogMarkersList extends ListActivity {

    public static Context mContext;

    private DataBase dataBase;
    private LoadList loadListTask;
    /**
     * The values 5 and 50 are kept when the preferences lack these keys. DEBUG decides whether
     * caught exceptions are printed.
     */
    private int FLAG_DEFAULT = 5;
    private int IMAGE_MAX_SIZE = 50;
    private boolean DEBUG = false;
    protected static final int ACTIVITY_IMPORT_IMAGE = 0;
    private Cursor markersCursor = null;
    private Long mRowId = null;

    @Override
    public void startManagingCursor(Cursor cursor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            super.startManagingCursor(cursor);
        }
    }

    private void getPrefs() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
        FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default), FLAG_DEFAULT);
        IMAGE_MAX_SIZE = mPrefs.getInt(getString(R.string.image_max_size), IMAGE_MAX_SIZE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This starts before setContentView. onPostExecute is posted to the main thread, so it can
        // only run after onCreate returns, when the list view already exists for
        // registerForContextMenu.
        startLoadListDialog();

        mContext = getBaseContext();
        setContentView(R.layout.dialog_marker_list);
        ListView theList = (ListView) findViewById(android.R.id.list);
        theList.setFocusable(true);

        Button importImage = (Button) findViewById(R.id.import_image);
        importImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ImageImport.class);
                // This screen does nothing with the import's result; when it becomes visible
                // again, onResume reloads the list.
                startActivityForResult(intent, ACTIVITY_IMPORT_IMAGE);
            }
        });
        dataBase = new DataBase(this);
        getPrefs();

        // As in the images list, a saved state without "_id" yields 0, not null.
        mRowId = (savedInstanceState != null) ? Long.valueOf(savedInstanceState.getLong("_id")) : null;
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                try {
                    mRowId = extras.getLong("_id");
                } catch (Exception e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadList();
    }

    private void startLoadListDialog() {
        loadListTask = new LoadList();
        loadListTask.execute();
    }

    private class LoadList extends AsyncTask<Void, Void, Void> {

        /**
         * Built when LoadList is constructed, which happens on the UI thread in onCreate.
         */
        private ProgressDialog dialog = new ProgressDialog(DialogMarkersList.this);

        @Override
        protected void onPreExecute() {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.loading_markers));
            dialog.show();
        }

        @Override
        protected Void doInBackground(final Void... args) {
            try {
                Thread.sleep(1);
                isCancelled();
            } catch (InterruptedException err) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            try {
                // Any exception from dismissing or from registering the context menu is caught and
                // ignored.
                dialog.dismiss();
                dialog = null;
                registerForContextMenu(getListView());
            } catch (Exception e) {
            }
        }
    }

    private void loadList() {

        dataBase.open();
        // Not managed from API 13 on, so the cursor replaced here is closed, and the last one at
        // destroy.
        if (markersCursor != null) {
            markersCursor.close();
        }
        // The cursor replaced above is already closed before this query runs; the database is
        // closed again once the adapter is set.
        markersCursor = dataBase.fetchDialogMarkersListLite();
        startManagingCursor(markersCursor);

        // Three columns map to the checkbox, the name and the image. Because bindView is
        // overridden, ViewHolder.bind fills all three itself.
        String[] from = new String[] { "_id", "name", "_id" };
        int[] to = new int[] { R.id.display, R.id.marker_name, R.id.image1 };
        ImageCursorAdapter shows = new ImageCursorAdapter(this, R.layout.dialog_marker_row, markersCursor, from, to);
        setListAdapter(shows);
        dataBase.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the last cursor from loadList, which isn't handed to the activity to manage
        // from API 13 on.
        if (markersCursor != null) {
            markersCursor.close();
        }
        super.onDestroy();
    }

    public class ImageCursorAdapter extends SimpleCursorAdapter {

        public ImageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
        }

        @Override
        public void bindView(View row, Context context, final Cursor cursor) {

            ViewHolder holder = (ViewHolder) row.getTag();
            if (holder == null) {
                holder = new ViewHolder(row);
                row.setTag(holder);
            }
            holder.bind(cursor, context);
        }
    }

    private class ViewHolder {

        private TextView name;
        private CheckBox display;
        private ImageView imageView;
        private final int COL_ROW = 0;

        public ViewHolder(View row) {
            display = (CheckBox) row.findViewById(R.id.display);
            imageView = (ImageView) row.findViewById(R.id.image1);
            name = (TextView) row.findViewById(R.id.marker_name);
        }

        public void bind(Cursor cursor, Context context) {

            // Column 0 must hold the row id; it keys the image lookup, the click tags and the
            // checked state.
            Long record = cursor.getLong(COL_ROW);

            name.setTag(record);
            name.setText(cursor.getString(cursor.getColumnIndex("name")));
            name.setFocusable(true);
            name.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    long record = ((Long) v.getTag()).longValue();
                    Intent i = new Intent();
                    i.putExtra("_id", record);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });

            // Setup image for marker being used
            Drawable icon = MainMap.findMarkerImage(record.intValue());
            imageView.setImageDrawable(icon);
            int minWidth = 150;
            int minHeight = 75;
            imageView.setMinimumWidth(minWidth);
            imageView.setMinimumHeight(minHeight);
            imageView.setFocusable(true);
            imageView.setTag(record);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    long tag = ((Long) v.getTag()).longValue();
                    Intent i = new Intent();
                    i.putExtra("_id", tag);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });

            display.setTag(record);
            // Value comparison of boxed Longs: only the row whose id equals mRowId is ticked. The
            // others are cleared, because recycled views may still be ticked.
            if (mRowId.equals(record)) {
                display.setChecked(true);
            } else {
                display.setChecked(false);
            }

            display.setFocusable(true);
            display.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ticks the box before returning the id and finishing.
                    display.setChecked(true);
                    long record = ((Long) v.getTag()).longValue();
                    Intent i = new Intent();
                    i.putExtra("_id", record);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
        }
    }
}
