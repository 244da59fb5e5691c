/*
 * Draws a track as a line graph of y values against x values, with a grid, axis labels and a
 * title, on a SurfaceView rendered by the inner PanelThread. surfaceCreated starts the thread and
 * stores the lists' minimum and maximum; stopRunning and surfaceDestroyed clear the run flag and
 * join the thread. Each pass of the thread's loop locks the canvas, picks a power-of-ten grid step
 * from xMax and yMax, scales every point into pixels and draws the polyline. getXUnit and getYUnit
 * turn the unit codes into label text, using flags that the constructor sets by comparing the axis
 * titles with string resources.
 */
package com.appspot.dranoto.GPSMap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;

class TracksGraphView extends SurfaceView implements SurfaceHolder.Callback {
	class PanelThread extends Thread {
		private SurfaceHolder _surfaceHolder;
		private TracksGraphView _panel;
		private boolean _run = false;

		public PanelThread(SurfaceHolder surfaceHolder, TracksGraphView panel) {
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		@Override
		public void run() {
			Canvas c;
			// Label strings and unit names are built once per thread run, so they stay fixed for
			// the thread's lifetime.
			String comma = ", ", space = " ", xlabel = "X: ", ylabel = "Y: ";
			String min = space + context.getString(R.string.min) + comma;
			String max = space + context.getString(R.string.max);
			String xunitString = getXUnit();
			String yunitString = getYUnit();
			Paint rpaint = new Paint();
			rpaint.setColor(Color.BLACK);
			rpaint.setStrokeWidth(0);
			Paint lpaint = new Paint();
			lpaint.setColor(TracksGraphView.this.yColor);
			lpaint.setStrokeWidth(0);
			float horizontalOffset = 25, verticalOffset = 100;
			
			// The loop repeats until setRunning(false), and an empty x list stops it at once.
			while (_run && !xList.isEmpty()) {
				c = null;
				try {
					c = _surfaceHolder.lockCanvas(null);
					c.drawColor(Color.WHITE);
					synchronized (_surfaceHolder) {
						float height, width, ystep, xstep, yvalue, xvalue, xcoord, ycoord;
						// The plot area leaves 125 pixels of vertical margin and 100 of horizontal
						// margin for labels.
						height = (c.getHeight() - verticalOffset - horizontalOffset);
						width = (c.getWidth() - verticalOffset);
						xstep = width / xMax;
						ystep = height / yMax;
						xcoord = 0;
						ycoord = height;
						Paint bpaint = new Paint();
						bpaint.setColor(Color.BLACK);
						Paint fpaint = new Paint();
						fpaint.setColor(TracksGraphView.this.yColor);
						// Text size is one twentieth of the smaller plot dimension; for example a
						// 400 by 600 area gives size 20.
						float maxdigits = 1, textsize = Math.min(height, width);
						textsize = (textsize / 20);
						bpaint.setTextSize(textsize);
						fpaint.setTextSize(textsize);
						int gridspacing = 5;
						float strokewidth = 2;
						bpaint.setStrokeWidth(strokewidth);
						fpaint.setStrokeWidth(strokewidth);
						float diff = verticalOffset / 2.0f;
						// Scales maxdigits up by tens until xMax/maxdigits is at most 10, then the
						// next loop scales it down until there are at least 4 intervals; for xMax
						// 37, maxdigits is 10 with 4 intervals, and for xMax 25 it first reaches
						// 10 with 3 intervals, then drops to 1 with 26 intervals.
						if ((xMax - xMin) != 0) {
							float digits = xMax / maxdigits;
							while (digits > 10) {
								maxdigits *= 10;
								digits = xMax / maxdigits;
							}
						} else
							maxdigits = 10;
						int xintervals = (int) ((xMax / maxdigits) + 1.0f);
						if (xMax != 0)
							while (xintervals < 4) {
								maxdigits /= 10;
								xintervals = (int) ((xMax / maxdigits) + 1.0f);
							}
						else
							xintervals = 2;

						// Pixels per x unit, so the grid's full span fills the width minus the
						// left margin; for a width of 500, a margin of 50 and 4 intervals of 10,
						// that is 450/40 = 11.25.
						float xcorrection = (width - diff) / (xintervals * maxdigits);

						float ymaxdigits = 1;
						// With all y values positive the axis starts at zero, so the range is
						// yMax; otherwise it spans yMin to yMax, and the point code below shifts
						// by yMin to match.
						if (yMin > 0 && yMax > 0)
							yvalue = yMax - 0;
						else
							yvalue = yMax - yMin;
						while ((yvalue / ymaxdigits) > 10) {
							ymaxdigits *= 10;
						}
						// Adds two intervals of headroom; for yMax 120 with yMin above zero,
						// ymaxdigits reaches 100 and gives 3 intervals, so it drops to 10 and
						// gives 14.
						int yintervals = (int) ((yvalue / ymaxdigits) + 2.0f);
						if (yvalue != 0)
							while (yintervals < 4) {
								ymaxdigits /= 10;
								yintervals = (int) ((yvalue / ymaxdigits) + 2.0f);
							}
						else
							yintervals = 2;

						float ycorrection = (height - diff) / (yintervals * ymaxdigits);

						int lenx = 0;
						int leny = (int) ((yintervals - 1) * ycorrection * ymaxdigits);
						// y-axis
						for (int i = 0; i < (xintervals + 1); i++) {
							// Every fifth grid line is drawn 2 pixels wide, and the others as
							// hairlines (stroke width 0).
							if (i % gridspacing == 0)
								rpaint.setStrokeWidth(2);
							else
								rpaint.setStrokeWidth(0);
							c.drawLine(diff + lenx, height - leny, diff + lenx, height + diff,
									rpaint);
							lenx = (int) (lenx + (maxdigits * xcorrection));
						}

						int lenxtmp = lenx;
						int startyaxis = (int) (height + diff), startxaxis = (int) diff;

						// x-axis
						for (int i = 0; i < yintervals; i++) {
							if (i % gridspacing == 0)
								rpaint.setStrokeWidth(2);
							else
								rpaint.setStrokeWidth(0);
							// Horizontal lines run from the left margin to where the last vertical
							// line was drawn, stepping upward from the bottom by one y interval.
							c.drawLine(startxaxis, startyaxis, lenxtmp, startyaxis, rpaint);
							startyaxis = (int) (startyaxis - (ymaxdigits * ycorrection));
						}
						String maxXStr = roundedFloat(xMax);
						String minYStr = roundedFloat(yMin);
						String maxYStr = roundedFloat(yMax);
						c.drawText(xlabel + xAxisTitle + space + xunitString + space + maxXStr, xcoord + verticalOffset / 2,
								ycoord + verticalOffset, bpaint);
						// Centres the title by assuming each character is about half the text size
						// wide; for a width of 500, 10 characters and size 20, x is (500 - 100)/2
						// = 200.
						int start_x  = (int)((width - ((float)(TracksGraphView.this.graphTitle.length()) * textsize)/2.0f)/2.0f);
						if (start_x == 0)
							start_x = (int)diff;
						c.drawText(TracksGraphView.this.graphTitle, start_x, diff, bpaint);
						String yaxistitle = ylabel + TracksGraphView.this.yAxisTitle + space + yunitString + space + minYStr + min + maxYStr + max;
						c.drawText(yaxistitle, xcoord + verticalOffset / 2, verticalOffset, bpaint);
						// Each point's x pixel is its value times xcorrection plus the 50-pixel
						// margin, and its y pixel is measured up from the bottom; each segment
						// joins a point to the one before it.
						xcoord = (xList.get(0) * xcorrection) + verticalOffset / 2;
						if (yMin > 0)
							ycoord = height - (yList.get(0) * ycorrection) + verticalOffset / 2;
						else
							ycoord = height - ((yList.get(0) - yMin) * ycorrection) + verticalOffset / 2;
						c.drawPoint(xcoord, ycoord, fpaint);
						int ysize = yList.size();
						for (int i = 1; i < ysize; i++) {
							xvalue = (xList.get(i) * xcorrection) + verticalOffset / 2;
							if (yMin > 0)
								yvalue = height - (yList.get(i * 1) * ycorrection) + verticalOffset / 2;
							else
								yvalue = height - ((yList.get(i * 1) - yMin) * ycorrection) + verticalOffset / 2;
							c.drawLine(xcoord, ycoord, xvalue, yvalue, fpaint);
							xcoord = xvalue;
							ycoord = yvalue;
						}// for length - 1
						TracksGraphView.this.postInvalidate();
					} // sychronized(_surfaceHolder)
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						// The canvas is posted only when lockCanvas succeeded.
						_surfaceHolder.unlockCanvasAndPost(c);
					} else {
						_surfaceHolder = null;
					}
				}
			}// while
		}// Run
	}// thread

	private Context context;

	private String graphTitle;
	public PanelThread _thread;
	private ArrayList<Float> yList;
	private ArrayList<Float> xList;
	private String xAxisTitle;
	private String yAxisTitle;
	private float xMax;
	private float xMin;
	private float yMax;
	private float yMin;
	private boolean metricUnits = false;
	private boolean altGraph = false;
	private int xUnit;
	private int yUnit;
	private boolean timeGraph = false;
	private int yColor;

	public TracksGraphView(Context context, String graphTitle, ArrayList<Float> xValues, ArrayList<Float> yValues, String xlabel, String ylabel, int xaxisunit, int yaxisunit,
			boolean metric, int ycolor) {
		super(context);
		getHolder().addCallback(this);

		this.context = context;
		if (graphTitle != null)
			this.graphTitle = graphTitle;
		else
			this.graphTitle = "title";
		// The lists are kept by reference, and the thread reads them while drawing.
		yList = yValues;
		xList = xValues;
		xAxisTitle = xlabel;
		yAxisTitle = ylabel;
		xUnit = xaxisunit;
		yUnit = yaxisunit;
		metricUnits = metric;
		yColor = ycolor;
		// These flags select the unit names: a time x axis ignores metricUnits, and an altitude y
		// axis uses distance units instead of speed units.
		if (context.getString(R.string.time).equals(xlabel))
			timeGraph = true;
		if (context.getString(R.string.altitude_title).equals(ylabel))
			altGraph = true;
	}

	public PanelThread getThread() {
		return _thread;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceCreated(SurfaceHolder holder) {
		setWillNotDraw(false);
		_thread = new PanelThread(getHolder(), this);
		_thread.setRunning(true);
		_thread.start();
		// A track with no points has nothing to plot: the thread ends at once and Collections.max,
		// which throws on an empty list, is not reached.
		if (xList.isEmpty()) return;
		xMax = Collections.max(xList);
		xMin = Collections.min(xList);
		yMax = Collections.max(yList);
		yMin = Collections.min(yList);
	}

	public void stopRunning() {
		try {
			_thread.setRunning(false);
			_thread.join();
		} catch (InterruptedException e) {
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			_thread.setRunning(false);
			_thread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Rounds to two decimals; for example 3.14159 becomes 314 after rounding and then 3.14.
	 */
	public String roundedFloat(Float floatVal) {
		Double dRounded = (Math.round(floatVal * 100) / 100.000);
		return dRounded.toString();
	}

	private String getYUnit() {
		String unit;
		// UNIT_LARGE picks km, miles, kmph or mph, and any other code picks meters, feet, mps or
		// fps.
		if (altGraph)
			if (metricUnits) {
				if (yUnit == TracksGraph.UNIT_LARGE)
					unit = context.getString(R.string.km);
				else
					unit = context.getString(R.string.meters);
			} else {
				if (yUnit == TracksGraph.UNIT_LARGE)
					unit = context.getString(R.string.miles);
				else
					unit = context.getString(R.string.feet);
			}
		else if (metricUnits) {
			if (yUnit == TracksGraph.UNIT_LARGE)
				unit = context.getString(R.string.kmph);
			else
				unit = context.getString(R.string.mps);
		} else {
			if (yUnit == TracksGraph.UNIT_LARGE)
				unit = context.getString(R.string.mph);
			else
				unit = context.getString(R.string.fps);
		}
		return unit;
	}

	private String getXUnit() {
		String unit;
		// Only UNIT_HOUR and UNIT_MINUTE are matched, so any other code on a time axis is labelled
		// as seconds.
		if (timeGraph) {
			if (xUnit == TracksGraph.UNIT_HOUR)
				unit = context.getString(R.string.hours);
			else {
				if (xUnit == TracksGraph.UNIT_MINUTE)
					unit = context.getString(R.string.minutes);
				else
					unit = context.getString(R.string.seconds);
			}
		}
		else if (metricUnits) {
			if (xUnit == TracksGraph.UNIT_LARGE)
				unit = context.getString(R.string.km);
			else
				unit = context.getString(R.string.meters);
		} else {
			if (xUnit == TracksGraph.UNIT_LARGE)
				unit = context.getString(R.string.miles);
			else
				unit = context.getString(R.string.feet);
		}
		return unit;
	}
}
