package com.dranoto.touchimage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An image view that fits its picture, zooms it with two fingers up to a maximum, pans it with
 * one, and treats a touch that did not move as a click.
 */
public class TouchImageView extends ImageView {

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final int mTouchSlop;
	private float mMaxZoom = 3f;
	private float mZoom = 1f;
	private float mLastX, mLastY;
	private boolean mMoved;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setScaleType(ScaleType.MATRIX);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * The largest zoom, as a multiple of the fitted size.
	 */
	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
		if (mZoom > mMaxZoom) zoomBy(mMaxZoom / mZoom, getWidth() / 2f, getHeight() / 2f);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Shows the whole picture centred in the view, at zoom 1.
	 */
	private void fit() {
		Drawable drawable = getDrawable();
		mZoom = 1f;
		mMatrix.reset();
		if (drawable != null && getWidth() > 0 && getHeight() > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * factor));
		factor = zoom / mZoom;
		mZoom = zoom;
		mMatrix.postScale(factor, factor, focusX, focusY);
		keepInView();
	}

	/**
	 * Moves the picture back so that it covers the view where it is larger than the view, and
	 * stays centred where it is smaller.
	 */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mMatrix.mapRect(shown);
			mMatrix.postTranslate(shift(shown.left, shown.right, getWidth()), shift(shown.top, shown.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) return (size - (end - start)) / 2f - start;
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mMoved = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// panning goes on from the finger that stays
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(stays);
			mLastY = event.getY(stays);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				float dx = event.getX() - mLastX;
				float dy = event.getY() - mLastY;
				if (mMoved || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
					mMoved = true;
					mMatrix.postTranslate(dx, dy);
					keepInView();
					mLastX = event.getX();
					mLastY = event.getY();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved) performClick();
			break;
		}
		return true;
	}
}
