package com.appspot.dranoto.GPSMap;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * A view representing a MapView marker information balloon.
 * 
 * @param <Item>
 *            The type of {@link OverlayItem} this view is representing.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	/**
	 * Kept so setData can open the database and look up strings after construction.
	 */
	private Context context;
	private LinearLayout layout;
	private TextView title;
	private ImageView imageView;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param cContext
	 *            - The application's context.
	 * @param balloonBottomOffset
	 *            - Not used; the bottom margin is always 0.
	 */
	public BalloonOverlayView(Context cContext, int balloonBottomOffset) {
		super(cContext);
		context = cContext;
		layout = new LinearLayout(context);
		layout.setVisibility(View.VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into layout attaches the balloon views to it, so v is the container holding
		// the title, image and close button.
		View v = inflater.inflate(R.layout.balloon_overlay, layout);
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		imageView = (ImageView) v.findViewById(R.id.image);

		ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides only the inner layout; this view stays attached, and setData makes the
				// layout visible again.
				layout.setVisibility(View.GONE);
			}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		// The constructor's offset is ignored, so the balloon sits flush on the bottom edge.
		params.bottomMargin = 0;
		addView(layout, params);
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item - The overlay item containing the relevant view data (title and snippet).
	 */
	public void setData(Item item) {
		// Reshows a balloon that the close button hid.
		layout.setVisibility(View.VISIBLE);
		if(item.getTitle() != null) {
			title.setVisibility(View.VISIBLE);

			DataBase dataBase = new DataBase(context);
			try {
				dataBase.open();
				// The title holds a placemark row id; if it does not parse, or the lookup fails,
				// the catch below leaves the previous image in place.
				Long index = Long.parseLong(item.getTitle());
				Cursor cursorPlacemark = dataBase.fetchPlacemarkFlag(index );
				// Used when no placemark row matches the id.
				Long mIcon = (long) MainMap.defaultMarker;
				if(cursorPlacemark.moveToFirst())
					mIcon = cursorPlacemark.getLong(cursorPlacemark.getColumnIndexOrThrow("flag"));
				cursorPlacemark.close();
				imageView.setImageDrawable(MainMap.findMarkerImage(mIcon.intValue()));
			} catch (Exception e){
			}  finally {
				if(dataBase != null) {
					dataBase.close();
				}
			} 

			int MAX_WIDTH = 6;	// the line break space is searched for after the first 6 characters
			if(item.getSnippet() != null) {
				String snippet = item.getSnippet();
				int end = snippet.length();
				if(end > MAX_WIDTH) {
					String snip = snippet.substring(MAX_WIDTH,end);
					// One past the first comma, or 0 when there is none; a comma at index 0 also
					// fails the test below.
					int comma1 = snippet.indexOf(",") + 1;
					// Break point just after the first space found at or beyond index 6; with no
					// such space it is 6, so "abcdefgh" becomes "abcdef\ngh".
					int space1 = snip.indexOf(" ") + MAX_WIDTH + 1;
					if(comma1 > 1) {
						// A space after the comma is dropped, so "12 Main St, Springfield"
						// becomes "12 Main St,\nSpringfield" and "48.8566,2.3522" "48.8566,\n2.3522".
						snippet = snippet.substring(0,comma1)+ "\n" + 
		    		  		snippet.substring(snippet.startsWith(" ", comma1) ? comma1 + 1 : comma1,end);	  	
					} else {
						snippet = snippet.substring(0,space1)+ "\n" +
 					   		snippet.substring(space1,end);	
					}
				}
				title.setText(snippet);
			} else {
				title.setText(context.getString(R.string.address_unknown));
			}
		}
	}
}
