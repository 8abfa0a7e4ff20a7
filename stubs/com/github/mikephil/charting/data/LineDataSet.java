// Stand-in for MPAndroidChart 2.x's LineDataSet (the library is not served here): keeps its
// drawing settings.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
	private boolean drawCubic;
	private float cubicIntensity;
	private boolean drawCircles = true;

	public LineDataSet(List<Entry> yVals, String label) {
		super(yVals, label);
	}

	public void setDrawCubic(boolean enabled) {
		drawCubic = enabled;
	}

	public void setCubicIntensity(float intensity) {
		cubicIntensity = intensity;
	}

	public void setDrawCircles(boolean enabled) {
		drawCircles = enabled;
	}
}
