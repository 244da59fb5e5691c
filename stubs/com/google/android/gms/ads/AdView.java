/*
 * Stand-in for AdMob (com.google.android.gms.ads): an empty banner view that loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) { super(context); }

	public void setAdSize(AdSize size) {}

	public void setAdUnitId(String adUnitId) {}

	public void loadAd(AdRequest request) {}

	public void destroy() {}

	// a banner takes the width it is given and a phone banner's height, 50dp
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = Math.round(50 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
