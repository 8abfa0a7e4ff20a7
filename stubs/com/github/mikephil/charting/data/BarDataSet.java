// Stand-in for MPAndroidChart 2.x's BarDataSet (the library is not served here).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

	public BarDataSet(List<BarEntry> yVals, String label) {
		super(yVals, label);
	}
}
