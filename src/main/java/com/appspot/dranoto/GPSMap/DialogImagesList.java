/*
 * A list screen of stored images from which the user picks one. The chosen row's id goes back to
 * the caller as "_id" in a RESULT_OK intent. The id shown as checked comes from saved state or the
 * launching intent; after an import through ImageImport it becomes the new image's id. loadList
 * re-queries and rebuilds the adapter on each resume and after an import. ImageCursorAdapter binds
 * each row through a ViewHolder cached in the row's tag, and the drawables come from
 * MainMap.hmImages by row id rather than from the cursor.
 */
package com.appspot.dranoto.GPSMap;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class DialogImagesList extends ListActivity {

    /**
     * Static field, set to the base context in onCreate; the import button builds its intent with
     * it.
     */
    public static Context mContext;

    private DataBase dataBase;
    /**
     * Starts at 0, which getPrefs keeps when the preference is absent.
     */
    private int FLAG_DEFAULT = 0;
    protected static final int ACTIVITY_IMPORT_IMAGE = 0;
    private Cursor imagesCursor = null;
    private Long mRowId = null;

    /**
     * From API 13 on the cursor is not handed to the activity to manage; loadList closes the one it
     * replaces and onDestroy the last one instead.
     */
    @Override
    public void startManagingCursor(Cursor cursor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            super.startManagingCursor(cursor);
        }
    }

    private void getPrefs() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default), FLAG_DEFAULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getBaseContext();
        setContentView(R.layout.dialog_image_list);
        dataBase = new DataBase(this);
        getPrefs();

        // With a saved state, Bundle.getLong returns 0 when "_id" is missing, so mRowId becomes 0
        // rather than null and the intent extras are not consulted.
        mRowId = (savedInstanceState != null) ? Long.valueOf(savedInstanceState.getLong("_id")) : null;
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                try {
                    mRowId = extras.getLong("_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Button importImage = (Button) findViewById(R.id.import_image);
        importImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ImageImport.class);
                // Import mode: ImageImport returns the new image's id as "imageblob".
                intent.putExtra(getString(R.string.import_image), true);
                startActivityForResult(intent, ACTIVITY_IMPORT_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case (ACTIVITY_IMPORT_IMAGE): {
                if (resultCode == RESULT_OK) {

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        try {
                            // The imported image's id replaces the checked id, so the reloaded
                            // list shows the new image ticked.
                            mRowId = extras.getLong("imageblob");
                            loadList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        populateFields();
    }

    private void populateFields() {
        loadList();
        // Registration runs again on every resume, together with the reload.
        registerForContextMenu(getListView());
    }

    private void loadList() {
        dataBase.open();
        // The previous cursor is closed before it is replaced, so repeated resumes and imports
        // don't leave earlier cursors open.
        if (imagesCursor != null) {
            imagesCursor.close();
        }
        imagesCursor = dataBase.fetchDialogImagesListLite();
        startManagingCursor(imagesCursor);

        // "_id" is mapped both to the image and to the checkbox. bindView is overridden without
        // calling super, though, so the ViewHolder sets every view itself and these mappings are
        // not used for binding.
        String[] from = new String[] { "_id", "_id" };
        int[] to = new int[] { R.id.image1, R.id.display };

        ImageCursorAdapter shows = new ImageCursorAdapter(this, R.layout.image_row, imagesCursor, from, to);
        setListAdapter(shows);
        dataBase.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the last cursor loadList created, since from API 13 on the activity does not
        // manage it.
        if (imagesCursor != null) {
            imagesCursor.close();
        }

        if (dataBase != null) {
            dataBase.close();
        }

        super.onDestroy();
    }

    public class ImageCursorAdapter extends SimpleCursorAdapter {

        public ImageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
        }

        @Override
        public void bindView(View row, Context context, final Cursor cursor) {

            // Row views are recycled, so a ViewHolder is created only the first time a view is
            // bound and is reused from its tag after that.
            ViewHolder holder = (ViewHolder) row.getTag();
            if (holder == null) {
                holder = new ViewHolder(row);
                row.setTag(holder);
            }
            holder.bind(cursor, context);
        }
    }

    private class ViewHolder {

        private TextView textView;
        private CheckBox display;
        private ImageView imageView;
        /**
         * bind reads the row id from column 0, so the list query must return the id as its first
         * column.
         */
        private final int COL_ROW = 0;

        public ViewHolder(View row) {
            display = (CheckBox) row.findViewById(R.id.display);
            imageView = (ImageView) row.findViewById(R.id.image1);
            textView = (TextView) row.findViewById(R.id.text1);
        }

        public void bind(Cursor cursor, Context context) {
            Long row_id = cursor.getLong(COL_ROW);

            CharSequence name = cursor.getString(cursor.getColumnIndex("name"));
            textView.setText(name);
            // The id is stored in the view's tag, and the click handler reads it back from the tag
            // to learn which record was tapped.
            textView.setTag(row_id);
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    long tag = ((Long) v.getTag()).longValue();
                    Intent i = new Intent();
                    i.putExtra("_id", tag);
                    // A tap returns the id as "_id" with RESULT_OK and closes the list; the image
                    // and the checkbox below do the same.
                    setResult(RESULT_OK, i);
                    finish();
                }
            });

            // Setup image for this row
            Drawable icon = MainMap.hmImages.get(row_id.intValue());
            imageView.setImageDrawable(icon);
            int minWidth = 150;
            int minHeight = 60;
            imageView.setMinimumWidth(minWidth);
            imageView.setMinimumHeight(minHeight);
            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_row));
            imageView.setFocusable(true);
            imageView.setTag(row_id);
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

            display.setTag(row_id);
            // Long.equals compares values, so the row whose id is 7 is ticked when mRowId is 7
            // even though the boxed objects differ. Every other row is explicitly unticked,
            // because a recycled view may still carry an earlier tick.
            if (mRowId.equals(row_id)) {
                display.setChecked(true);
            } else {
                display.setChecked(false);
            }

            display.setFocusable(true);
            display.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    long tag = ((Long) v.getTag()).longValue();
                    Intent i = new Intent();
                    i.putExtra("_id", tag);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
        }
    }
}
