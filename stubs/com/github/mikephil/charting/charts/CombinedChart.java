// Stand-in for MPAndroidChart 2.x's CombinedChart (the library is not served here): a plain view
// that keeps its settings and data and draws nothing of its own.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;

public class CombinedChart extends View {

	/**
	 * Kinds of data a combined chart can draw, in the order given to setDrawOrder.
	 */
	public enum DrawOrder {
		BAR, BUBBLE, LINE, CANDLE, SCATTER
	}

	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Legend legend = new Legend();
	private DrawOrder[] drawOrder;
	private CombinedData data;
	private String description;
	private boolean pinchZoom;
	private boolean drawGridBackground;
	private boolean drawBarShadow;

	public CombinedChart(Context context) {
		super(context);
	}

	public CombinedChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawOrder(DrawOrder[] order) {
		drawOrder = order;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setPinchZoom(boolean enabled) {
		pinchZoom = enabled;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public void setDrawBarShadow(boolean enabled) {
		drawBarShadow = enabled;
	}

	public void setData(CombinedData data) {
		this.data = data;
	}

	public CombinedData getData() {
		return data;
	}

	/**
	 * Nothing is animated; the view is only redrawn.
	 */
	public void animateXY(int durationMillisX, int durationMillisY) {
		invalidate();
	}
}
