// Stand-in for MPAndroidChart 2.x's CombinedData (the library is not served here): the bar and
// line data of one chart over shared x labels.
package com.github.mikephil.charting.data;

import java.util.List;

public class CombinedData extends ChartData<DataSet<?>> {
	private BarData barData;
	private LineData lineData;

	public CombinedData(List<String> xVals) {
		super(xVals);
	}

	public void setData(BarData data) {
		barData = data;
	}

	public void setData(LineData data) {
		lineData = data;
	}

	public BarData getBarData() {
		return barData;
	}

	public LineData getLineData() {
		return lineData;
	}
}
