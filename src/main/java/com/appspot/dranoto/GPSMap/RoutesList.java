/*
 * Lists stored routes from the Route provider, highest _id first, limited to routes whose point_id
 * matches a placemark id when the launching intent supplies a nonzero one. Tapping a row's title,
 * date or color swatch, or choosing a context menu item, records the route id and opens
 * DialogRoutes for a result. The choice that comes back then changes the route's color, deletes
 * it, opens its details, or returns a show or hide request to the caller and finishes. mRouteId
 * and iColor are shared between the tap handler and these follow-up actions, so dialogOnTap must
 * set them before the result arrives. Each change to the data posts a fresh list load onto the
 * main thread.
 */
package com.appspot.dranoto.GPSMap;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.Route;
import com.appspot.dranoto.providers.RoutePoint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RoutesList extends ListActivity {
	
	private static final int MENU = 10;
	/**
	 * Option menu ids offset from Menu.FIRST; onMenuItemSelected switches on these same values.
	 */
	private static final int EXPORT_ROUTES = Menu.FIRST + 16;
	private static final int DELETE_ALL_ID = Menu.FIRST + 17;

	private ColorPickerDialog dialogColor;
	private Intent mIntent;
	/**
	 * Color of the last tapped route, read in dialogOnTap and used as the color picker's fallback
	 * starting value; stays BLUE until a tapped route returns a row.
	 */
	private int iColor = Color.BLUE;
	/**
	 * Id of the route that the pending dialog actions apply to; every tap or context selection
	 * overwrites it.
	 */
	private Long mRouteId = 0L;
	/**
	 * Placemark filter, where 0 means every route is listed; if a later intent lacks the extra,
	 * the value from an earlier resume is kept.
	 */
	private Long mPlacemarkId = 0L;
	private Handler mHandler;
	private SharedPreferences mPrefs;
	ProgressDialog loadingDialog; 
	private boolean DEBUG = MainMap.DEBUG;
	private final String TAG = "RoutesList";
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setTitle(getString(R.string.routes));
	    // The window feature must be requested before setContentView, and the left icon drawable
	    // is set only after the content view exists.
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.route_list);
	    getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, getResources().getDrawable(R.drawable.status_routes));
	    // Handler on the main looper, so list loads posted from dialog callbacks run on the UI
	    // thread after the current callback returns.
	    mHandler = new Handler(Looper.getMainLooper());
	    // load preferences
	    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      }
    
	@Override
	protected void onResume() {
	  super.onResume();
	  // load routes for specific placemark id
	  mIntent = getIntent();
	  try {
		  // The extra's key is a string resource, so the caller must build its intent with the
		  // same resource.
		  if (mIntent.hasExtra(getString(R.string.route_id))) {
			  mPlacemarkId = mIntent.getLongExtra(getString(R.string.route_id), 0L);
		  } 
	  } catch (Exception e) {
		  if (DEBUG) {
			  e.printStackTrace();
		  }
	  }
	  // The same nonzero check makes loadList filter by point_id.
	  if (mPlacemarkId != 0L) {
		  setTitle(getString(R.string.routes_for_placemark));
	  }
      // The list is reloaded on every resume, so changes made while another activity was in front
      // appear here.
      handleLoadingList();
	}
	
	private void handleLoadingList() {
		// populateFields is posted to the main looper rather than run inline, so it runs after the
		// current dialog or lifecycle callback has finished.
		mHandler.removeCallbacks(handlePopulateFields());
		mHandler.post(handlePopulateFields());
	}
	
	
	private void populateFields() {
		loadList();
		registerForContextMenu(getListView());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// For a cursor-backed list, info.id is the row's _id, which here is the route id.
		mRouteId = info.id;
		dialogOnTap(mRouteId);
		return super.onContextItemSelected(item);
	}
	
    private void dialogOnTap(Long mRowId) {
		mRouteId = mRowId;
		// get color of the selected route
		String[] columns = new String[] { 
				"title",
				"color"
		};
		String selection = "_id=?";
		String[] selectionArgs = { String.valueOf(mRowId) };

		Cursor routesCursor = getContentResolver().query(
				Route.Routes.CONTENT_URI, 
				columns, 
				selection,
				selectionArgs,
				null
		);
		startManagingCursor(routesCursor);	
		
		// If no route matches, iColor keeps its previous value.
		if (routesCursor.moveToFirst()) {
			iColor = routesCursor.getInt(routesCursor.getColumnIndex("color"));
		}
		
		Intent mIntent = new Intent(this, DialogRoutes.class);
		mIntent.putExtra(getString(R.string.route_list), true);
		// Request code 119 is matched in onActivityResult; the boolean extra tells DialogRoutes it
		// was opened from this list.
		startActivityForResult(mIntent, 119);
		
	}
	    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 119:
			if (resultCode == RESULT_OK) {
				//
				// user made selection
				//
				int mMenuId = data.getIntExtra("DialogRouteMenu", 4);
				switch (mMenuId) {
				case 0:
					{
						changeColor();
						break;
					}
				case 1:
					{
						confirmDelete(mRouteId);
						break;
					}
				case 2:
					{
						// hide route
						hideRoute();
						break;
					}
				case 3:
					{
						startRouteDetails();
						break;
					}
				case 4:
					{
						// show route
						showRoute();
						break;
					}
				}
			}
		}
		
	}
	
	private void startRouteDetails() {
		// show route details for route id
		Intent routeIntent = new Intent(this, RouteDetails.class);
		// The route id goes to RouteDetails as a Long extra under "_id".
		routeIntent.putExtra("_id", mRouteId);
		// start route details
		startActivity(routeIntent);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, DELETE_ALL_ID, 0, R.string.menu_delete_all_routes);
        menu.add(0, EXPORT_ROUTES, 0, R.string.export_routes);
        return true;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case EXPORT_ROUTES:
			{
				//
        		// Load displayed routes in database to KML file
        		//
        		Intent intent = new Intent(this, RoutesExport.class);
        		startActivity(intent);
        		break;
			}
			case DELETE_ALL_ID:
			{
				confirmDeleteAll();
				break;
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void confirmDeleteAll() {
		// create dialog
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.menu_delete_route));
		String dMessage = getResources().getString(R.string.delete_all_routes_confirm);
		alertDialog.setMessage(dMessage);
		// The placemark-only button is added only when the list is filtered; the all-routes and
		// cancel buttons are always offered.
		if (mPlacemarkId != 0L) { 
			alertDialog.setButton(getResources().getString(R.string.delete_placemark_routes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// delete placemark records
					deletePlacemarkRoutes(mPlacemarkId);
					return;
				}
			});
		} 
		alertDialog.setButton2(getResources().getString(R.string.delete_all_routes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// delete route records
				deleteAllRoutes();
				return;
			}
		});
		alertDialog.setButton3(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	          return;
	        }
	    });
		alertDialog.show();
	}
    
	/**
	 * Both deletes have no selection, so every route and every route point is removed; the reload
	 * then shows an empty list.
	 */
	private void deleteAllRoutes() {
		ContentResolver cr = getContentResolver();
		// delete all records in route table
		cr.delete(Route.Routes.CONTENT_URI, null, null);
		// delete all route points in route_points table
		cr.delete(RoutePoint.RoutePoints.CONTENT_URI, null, null);
		handleLoadingList();
	}
	
    /**
     * deleteRoute runs only when the user presses delete; cancel just dismisses the dialog.
     */
    private void confirmDelete(final long mRow) {
		// create dialog
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.menu_delete_route));
		String dMessage = getResources().getString(R.string.menu_delete_route_confirm);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteRoute(mRow);
				return;
			}
		});
		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			  return;
			}
		});
		alertDialog.show();
    }
    
    /**
     * Collects the _id of each route linked to the placemark, deletes each route's points by
     * route_id, then removes the routes themselves with one point_id delete. If the placemark has
     * no routes, nothing is deleted and the list is not reloaded.
     */
    private void deletePlacemarkRoutes(long point_id) {
		// delete all record in route_points table and route table
		// get list of routes associated with placemark point_id
		ContentResolver cr = getContentResolver();
		String[] projection = new String[] { 
				"_id" 
		};
		String selection = "point_id=?";
		String[] selectionArgs = { String.valueOf(point_id) };

		Cursor routeCursor = cr.query(
				Route.Routes.CONTENT_URI, 
				projection, 
				selection, 
				selectionArgs, 
				null 
		);
		if (routeCursor.moveToFirst()) {
			String where = "route_id=?";
			do {
				long route_id = routeCursor.getLong(routeCursor.getColumnIndex("_id"));
				String[] selectionArgs1 = { String.valueOf(route_id) };
				// delete all route points for route
				cr.delete(RoutePoint.RoutePoints.CONTENT_URI, where, selectionArgs1);
			} while (routeCursor.moveToNext());
			// now delete all routes for placemark
			selection = "point_id=?";
			String[] selectionArgs1 = { String.valueOf(point_id) };
			cr.delete(Route.Routes.CONTENT_URI, selection, selectionArgs1);
			handleLoadingList();
		}
		routeCursor.close();
	}
    
    private void deleteRoute(long route_id) {
		ContentResolver cr = getContentResolver();
		// The route row and its points are deleted by the same id, and the list is then reloaded.
		cr.delete(Route.Routes.CONTENT_URI, "_id=?", new String[] { String.valueOf(route_id) });
		cr.delete(RoutePoint.RoutePoints.CONTENT_URI, "route_id=?", new String[] { String.valueOf(route_id) });	
		handleLoadingList();
    }
    
    private void changeColor() {
		// The tapped route's color is stored under route_color so the picker opens showing it.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(getString(R.string.route_color), iColor);
		editor.commit();
		// calling the color picker 
		dialogColorDisplay();
    }
    
    private void dialogColorDisplay() {
		// iColor is only a fallback here, because changeColor has just written the preference.
		dialogColor = new ColorPickerDialog(this, mPrefs.getInt(getString(R.string.route_color), iColor));
		dialogColor.setAlphaSliderVisible(true);
		// OK button deals with user entry
		dialogColor.setButton("Ok", new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The picked color is written to route mRouteId and the list is reloaded so
					// the swatch shows it; any exception is swallowed and printed only in debug
					// mode.
					iColor = dialogColor.getColor();
					// set color of route
					ContentProviderDatabase contentDb = ContentProviderDatabase.getInstance();
					ContentResolver cr = getContentResolver();
					contentDb.updateRouteColor(cr, iColor, mRouteId);
					if (DEBUG) {
						Log.d(TAG, "Route Color updated to " + String.valueOf(iColor));							
					}
					handleLoadingList();
				} catch (Exception e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}
			}

		});
		dialogColor.show();
   }
	
	
	 /**
	  * Parses the stored timestamp and returns the locale's short date, a space, then the time. If
	  * parsing fails, tempD keeps the current time, so the row shows now. The kk pattern counts
	  * hours 1 to 24, so a time half an hour past midnight prints as 24:30:00.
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
	 * Returns the route id to the caller with the show flag true and MenuAction 1, then finishes;
	 * a caller only receives this if it started the list for a result.
	 */
	private void showRoute() {
		Intent i = new Intent(this, MainMap.class);
		i.putExtra("MenuAction", 1);
		i.putExtra("_id", mRouteId);
		i.putExtra(getString(R.string.show_route), true);
		setResult(RESULT_OK, i);
		finish();
	}
	 
	/**
	 * Same as showRoute but with the flag false and no MenuAction extra.
	 */
	private void hideRoute() {
		// hide route
		Intent i = new Intent(this, MainMap.class);
		i.putExtra("_id", mRouteId);
		i.putExtra(getString(R.string.show_route), false);
		setResult(RESULT_OK, i);
		finish();
	}
	private void loadList() {
		// load all routes in the database
        String selection = null;
        String[] selectionArgs = null;
        String sort = "_id DESC";
        if (mPlacemarkId != 0L) {
        	// if placemark id passed in only load its routes
      	  	selection = "point_id=?";
      	  	// Only routes whose point_id equals the placemark id are queried.
      	  	selectionArgs = new String[] { mPlacemarkId.toString() }; 
        }	
     	  
        String[] projection = new String[] { 
				"_id", 
				"title", 
				"date_time", 
				"color"
		};
        
		Cursor routesCursor = getContentResolver().query(
				Route.Routes.CONTENT_URI, 
				projection, 
				selection, 
				selectionArgs, 
				sort
		);
		
		startManagingCursor(routesCursor);

		// The from and to arrays pair projection columns with row views, but the overridden
		// bindView hands all binding to ViewHolder.
		RouteCursorAdapter shows = new RouteCursorAdapter(
				this,
				R.layout.route_row,
				routesCursor,
				projection,
				new int[] {  R.id.record_id, R.id.title, R.id.date_time, R.id.image_color }
		);
		
		setListAdapter(shows);
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	}

	/**
	 * Each call builds a new Runnable instance.
	 */
	private Runnable handlePopulateFields() {
		return new Runnable() {
			public void run() {
				populateFields();
			}
		};
	}
	
    /**
     * The ViewHolder is stored in the row view's tag, so findViewById runs once per row view and
     * recycled rows reuse it.
     */
    public class RouteCursorAdapter extends SimpleCursorAdapter {
        public RouteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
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
        private ImageView imageView;
        Drawable drawable;

        public ViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.title);
            dateView = (TextView) view.findViewById(R.id.date_time);
            imageView = (ImageView) view.findViewById(R.id.image_color);
            // One drawable instance is loaded per row view and drawn over the color background.
            drawable = view.getResources().getDrawable(R.drawable.show_background);
         }

        public void bind(Cursor cursor, Context context) {
            // Each view is tagged with the route id so its click handler opens the dialog for the
            // route this row currently shows.
            Long tag = cursor.getLong(cursor.getColumnIndex("_id"));
            // icon
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            imageView.setImageDrawable(drawable);
            // The swatch shows the route's color as the background behind the drawable.
            imageView.setBackgroundColor(color);
            imageView.setTag(tag);
            
            // add click listener to drawable
            imageView.setOnClickListener(new View.OnClickListener() {
      			public void onClick(View v) {
      				Long tag = (Long) v.getTag();
      				dialogOnTap(tag);
      			}
      		});

            String name = cursor.getString(cursor.getColumnIndex("title"));
            textView.setText(name);
            textView.setTag(tag);
            // add click listener to text view
            textView.setOnClickListener(new View.OnClickListener() {
      			public void onClick(View v) {
      				Long tag = (Long) v.getTag();
      				dialogOnTap(tag);
      			}
      		});
            // date
            String date = cursor.getString(cursor.getColumnIndex("date_time"));
            dateView.setText(formatDateTime(date));
            dateView.setTag(tag);
            // add click listener to text view
            dateView.setOnClickListener(new View.OnClickListener() {
      			public void onClick(View v) {
      				Long tag = (Long) v.getTag();
      				dialogOnTap(tag);
      			}
      		});
        }
    }

}
