/*
 * A menu screen of further actions built from the more_menu string array, plus Routes and Tracks
 * entries unless the launching intent carries the show_status_for extra. Taps are dispatched by
 * list position. Position 0 flips the compass_mode preference, positions 1 to 5 open another
 * screen and finish at once, and positions 6 and 7 open the routes or tracks list for a result
 * that is passed on to this screen's caller. Because the positions are fixed in code, the switch
 * matches the menu only while more_menu holds exactly six entries in the expected order.
 */
package com.appspot.dranoto.GPSMap;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class DialogMoreActivities extends ListActivity {

    private boolean inCompassMode = false;
    private ListView theList;
    private SharedPreferences mPrefs;
    private Context mContext;
    private Intent mIntent;

    private void getPrefs() {
        // Read on every resume, so the toggle at position 0 starts from the stored value.
        inCompassMode = mPrefs.getBoolean(getString(R.string.compass_mode), inCompassMode);
    }

    private void setPrefs() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(getString(R.string.compass_mode), inCompassMode);
        // commit writes synchronously, so the new mode is stored before the tap handler finishes
        // this screen.
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_custom);
        mContext = getBaseContext();
        Drawable icon;
        if (MainMap.PRO) {
            icon = getResources().getDrawable(R.drawable.app_icon_pro);
        } else {
            icon = getResources().getDrawable(R.drawable.app_icon);
        }
        setTitle(getString(R.string.more_activities));
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);
        theList = (ListView) findViewById(android.R.id.list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPrefs();
        loadList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes 1 and 2 are those used for the routes and tracks lists. Their result
        // intent is handed unchanged to this screen's caller before it closes. Any other result
        // leaves the menu open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: // routes list
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case 2: // tracks list
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    private void loadList() {
        ArrayList<String> items = new ArrayList<String>();
        String[] itemArray = getResources().getStringArray(R.array.more_menu);

        Intent intentMore = getIntent();
        for (String s : itemArray) {
            items.add(s);
        }

        // Only the key's presence counts; its value is never read. When the key is present,
        // positions 6 and 7 do not exist.
        if (!intentMore.hasExtra(getString(R.string.show_status_for))) {
            items.add(getString(R.string.routes));
            items.add(getString(R.string.tracks));
        }

        // Copies the list into an array for the adapter; for example, six array entries plus the
        // two extra items give eight rows.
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

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                switch (position) {
                    case 0:
                        // Flips the stored flag: true becomes false and false becomes true.
                        inCompassMode = inCompassMode ? false : true;
                        setPrefs();
                        finish();
                        return;
                    case 1:
                        mIntent = new Intent(mContext, WebCopyright.class);
                        startActivity(mIntent);
                        finish();
                        return;
                    case 2:
                        mIntent = new Intent(mContext, DialogDataManagement.class);
                        startActivity(mIntent);
                        finish();
                        return;
                    case 3:
                        mIntent = new Intent(mContext, Help.class);
                        startActivity(mIntent);
                        finish();
                        return;
                    case 4:
                        // Opens the system location settings instead of a screen of this app.
                        mIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(mIntent);
                        finish();
                        return;
                    case 5:
                        mIntent = new Intent(mContext, Preferences.class);
                        startActivity(mIntent);
                        finish();
                        return;
                    case 6:
                        mIntent = new Intent(mContext, RoutesList.class);
                        // Unlike the entries above, this screen stays open and waits for the
                        // routes list's result in onActivityResult.
                        startActivityForResult(mIntent, 1);
                        return;
                    case 7:
                        mIntent = new Intent(mContext, TracksList.class);
                        startActivityForResult(mIntent, 2);
                        return;
                }
            }
        });
    }
}
