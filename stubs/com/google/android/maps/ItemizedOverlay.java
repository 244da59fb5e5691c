/*
 * Stand-in for Google Maps v1 (com.google.android.maps): a list of markers on the map. It keeps
 * the items that populate() reads from the subclass. Taps come from the renderer, which this
 * stand-in lacks, so onTap is only the subclass's hook.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) mItems.add(createItem(i));
	}

	public final Item getItem(int position) { return mItems.get(position); }

	protected boolean onTap(int index) { return false; }
}
