// Stand-in for MPAndroidChart 2.x's XAxis (the library is not served here): keeps its settings.
package com.github.mikephil.charting.components;

public class XAxis {

	public enum XAxisPosition {
		TOP, BOTTOM
	}

	private int textColor;
	private int gridColor;
	private boolean drawGridLines = true;
	private XAxisPosition position = XAxisPosition.TOP;

	public void setTextColor(int color) {
		textColor = color;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public XAxisPosition getPosition() {
		return position;
	}
}
