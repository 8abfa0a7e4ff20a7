// Stand-in for MPAndroidChart 2.x's ChartData (the library is not served here): x labels and
// data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<?>> {
	private final List<String> xVals;
	private final List<T> dataSets = new ArrayList<>();
	private boolean drawValues = true;

	public ChartData(List<String> xVals) {
		this.xVals = xVals != null ? xVals : new ArrayList<String>();
	}

	public void addDataSet(T dataSet) {
		dataSets.add(dataSet);
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<T> getDataSets() {
		return dataSets;
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}
}
