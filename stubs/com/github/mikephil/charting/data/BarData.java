// Stand-in for MPAndroidChart 2.x's BarData (the library is not served here).
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
	private float groupSpace;

	public BarData() {
		super(null);
	}

	public void setGroupSpace(float percent) {
		groupSpace = percent;
	}
}
