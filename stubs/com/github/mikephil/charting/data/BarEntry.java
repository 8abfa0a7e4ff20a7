// Stand-in for MPAndroidChart 2.x's BarEntry (the library is not served here).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

	public BarEntry(float val, int xIndex) {
		super(val, xIndex);
	}
}
