/*
 * A list screen that shows the strings passed in the launching intent under "My Location Menu" and
 * returns the tapped position. onResume reads the entries, sets the title and icon, and builds the
 * list. On a tap, the same launching intent goes back with RESULT_OK, its "My Location Menu" extra
 * now replaced by the int position.
 */
package com.appspot.dranoto.GPSMap;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class DialogMyPlace extends ListActivity {

    private ListView theList;
    private List<String> myMenu;
    private Intent mIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_custom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIntent = getIntent();
        Bundle extras = mIntent.getExtras();
        // If the intent has no extras, the resulting exception is caught and printed, and myMenu
        // keeps its earlier value.
        try {
            if (extras.containsKey("My Location Menu")) {
                myMenu = extras.getStringArrayList("My Location Menu");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String title = getString(R.string.my_location);
        setTitle(title);
        Drawable myLocationDrawable = getResources().getDrawable(R.drawable.my_location);
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, myLocationDrawable);

        theList = (ListView) findViewById(android.R.id.list);
        theList.setFocusable(true);
        loadList();
    }

    private void loadList() {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_row, myMenu);
        theList.setAdapter(adapter);
        setListAdapter(adapter);
        registerForContextMenu(theList);

        theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The same key now holds the tapped position instead of the string list, so the
                // caller reads, for example, 2 for the third entry.
                mIntent.putExtra("My Location Menu", position);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });
    }
}
