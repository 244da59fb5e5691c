/*
 * Shows every route with a checkbox bound to its display flag, lets the user switch routes on or
 * off one at a time or all together, and keeps a "selected/total" count label current. onCreate
 * wires the buttons and finds the label. onResume rereads preferences and then runs calcRoutes and
 * loadList through populateFields, so the label must exist before the first resume. All database
 * access goes through the ContentProviderDatabase singleton held in a static field. Below API 13
 * the activity manages each cursor; from 13 on, loadList closes the cursor it replaces.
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

public class RoutesListExport extends ListActivity {
	private static ContentProviderDatabase contentDb;
	InputMethodManager imm;
	private SharedPreferences mPrefs;
	private Button routeButton;
	private TextView txtTotalRoutes;
	private boolean DEBUG = MainMap.DEBUG;
	private int FLAG_DEFAULT = 5;
	private int totalRoutes = 0;
	private int selectedRoutes = 0;
	private int prefSort = 0;
	private String prefDir = "DESC";

	/**
	 * On API 13 and later the call does nothing, so the cursor stays open until loadList replaces
	 * and closes it.
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

    /**
     * Current field values serve as defaults, except that the sort direction always falls back to
     * "DESC".
     */
    private void getPrefs() {
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);     
        FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default), FLAG_DEFAULT); 
        prefSort = mPrefs.getInt(getResources().getString(R.string.route_sort_field), prefSort);
        prefDir = mPrefs.getString(getResources().getString(R.string.route_sort_dir), "DESC");
    }
    
	/**
	 * Writes the current sort field and direction back to the default preferences.
	 */
	private void setPrefs() {
		 mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 SharedPreferences.Editor editor = mPrefs.edit();
		 editor.putInt(getString(R.string.route_sort_field), prefSort);
	     editor.putString(getString(R.string.route_sort_dir), prefDir);
	     editor.commit();
	}
	
	/**
	 * With 3 of 10 routes displayed the label reads "3/10"; if either query throws, the counts
	 * keep their previous values.
	 */
	public void calcRoutes() {
	    // total routes
		try {
			totalRoutes = contentDb.totalRoutes(getContentResolver());
			selectedRoutes = contentDb.selectedRoutes(getContentResolver());
		} catch (Exception e) {
			// assume no records in table
		}
		txtTotalRoutes.setText(String.valueOf(selectedRoutes) + "/" + String.valueOf(totalRoutes));
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_list_export);
        contentDb = ContentProviderDatabase.getInstance();
        routeButton = (Button) findViewById(R.id.ok_button);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
	    Button buttonDisplayAll = (Button)findViewById(R.id.display_all);
	    buttonDisplayAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				try {
					// All-or-nothing toggle: when every route is displayed (0/0 included) all are
					// hidden, otherwise all are shown, so 3/10 becomes 10/10 and 10/10 becomes
					// 0/10.
					if (selectedRoutes == totalRoutes) {
						// turn all of them off
						contentDb.updateRouteDisplayAll(getContentResolver(), false);
					} else {
						// turn all of them on
						contentDb.updateRouteDisplayAll(getContentResolver(), true);

					}
	    		} catch (SQLException e) {
	    			if (DEBUG) {
	    				e.printStackTrace();
	    			}
	    		}
				// Count and list are reloaded even when the update threw.
				populateFields();
			}
		});
		
        routeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Changes are saved as each checkbox changes, so the button only closes the
				// screen.
				finish();
			}
		});
        
        // load preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		txtTotalRoutes = (TextView) findViewById(R.id.total_routes);
		
    }
		
	@Override
	protected void onPause() {
		if (DEBUG)  {
			Log.d("RoutesList", "Activity onPause");
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (DEBUG)  {
			Log.d("RoutesList", "Activity onPause");
		}
		super.onResume();
		// get user preferences
	    getPrefs();
	    populateFields();
	}
	
	private void populateFields() {
		calcRoutes();
		loadList();
		registerForContextMenu(getListView());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save sort field for screen rotation
		if (prefSort != 0) {
			outState.putInt("PREFSORT", prefSort);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // restore sort field for screen rotation
	    prefSort = savedInstanceState != null ? savedInstanceState.getInt("PREFSORT") : 0;	    
	}
	
	/**
	 * Same conversion as in the route list: short local date, a space, then kk time, with the
	 * current time when parsing fails.
	 */
	private String formatDateTime(String dt) {
		// format date time string
	    Date tempD = new Date();
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
	    
	    try {
		      tempD = format.parse(dt);
		} catch (ParseException e1) {
		     if (DEBUG) {
		         e1.printStackTrace();
		     }
	    }

		 String d = "";
		 String t = "";
		 // date
		 DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		 try {
			 d = df.format(tempD);
		 } catch (Exception e) {
			 if (DEBUG) {
		          e.printStackTrace();
		      }
		 }
		 // time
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
	 * Selecting an item writes the current sort settings and reloads the list.
	 */
	public class MyOnFieldItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	  setPrefs();
    	  loadList();
		}
	
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	
	private void loadList() {
		// fetchAllRoutes is given only the resolver, no sort arguments.
		Cursor routesCursor = contentDb.fetchAllRoutes(getContentResolver());
		startManagingCursor(routesCursor);
		
		RouteCursorAdapter shows = new RouteCursorAdapter(
				this,
				R.layout.route_export_row,
				routesCursor,
				new String[] { "display", "title", "date_time" },
				new int[] {  R.id.display, R.id.text1, R.id.text2 }
		);
				
		// the cursor of the list it replaces is closed here, as no one manages it from API 13 on
		if (getListAdapter() != null) ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		setListAdapter(shows);
	}

    public class RouteCursorAdapter extends SimpleCursorAdapter {
        public RouteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            // Flags 0 register no content observer and no auto-requery, so the list refreshes only
            // through loadList.
            super(context, layout, c, from, to, 0);
        }

        @Override
		public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            }
            viewHolder.bind(cursor, context);
        }

    }
        
    private class ViewHolder {
        private TextView textView;
        private TextView dateView;
        private CheckBox display;

        public ViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.text1);
            dateView = (TextView) view.findViewById(R.id.text2);
            display = (CheckBox) view.findViewById(R.id.display);
         }

        public void bind(Cursor cursor, Context context) {
        	
        	// Route ID
            Long tag = cursor.getLong(cursor.getColumnIndex("_id"));
            
            // Color
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            display.setBackgroundColor(color);
            // display route based on value of display
       	    int show = cursor.getInt(cursor.getColumnIndex("display"));
            // display
            display.setTag(tag);
            // A display value of 1 means shown; any other value leaves the box unchecked.
            boolean checked = show == 1;
            // selected is set before checked, so a listener left from an earlier bind of this
            // recycled view sees isChecked equal to isSelected when setChecked fires it, and
            // writes nothing.
            display.setSelected(checked);
            display.setChecked(checked);
            display.setFocusable(true);
            display.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
    			public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
    				long tag = (Long) checkBox.getTag();
    				try {
        				boolean current = checkBox.isSelected();
        				// Only a change that differs from the stored state is saved. For example,
        				// unchecking a shown route writes false, marks it unselected and moves the
        				// label from 3/10 to 2/10.
        				if (isChecked != current) {
        					// save change of display 
        					contentDb.updateRouteDisplay(getContentResolver(), tag, isChecked);	
        					checkBox.setSelected(isChecked);
        			    	// get route count
        			    	calcRoutes();
        				}
    				} catch (Exception e) {
    					 if (DEBUG) {
    				          e.printStackTrace();
    				     }
    				}
    			}
    		});
            
            // name
            String name = cursor.getString(cursor.getColumnIndex("title"));
            textView.setText(name);

            // DateTime
            String date = cursor.getString(cursor.getColumnIndex("date_time"));
            dateView.setText(formatDateTime(date));
        }
        
    }
    
}
