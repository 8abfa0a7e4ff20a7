// Stand-in for MPAndroidChart 2.x's Legend (the library is not served here): keeps its settings.
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendPosition {
		BELOW_CHART_LEFT, BELOW_CHART_CENTER
	}

	private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
	private int textColor;

	public void setPosition(LegendPosition position) {
		this.position = position;
	}

	public LegendPosition getPosition() {
		return position;
	}

	public void setTextColor(int color) {
		textColor = color;
	}
}
