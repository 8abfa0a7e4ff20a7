// Stand-in for MPAndroidChart 2.x's YAxis (the library is not served here): keeps its settings.
package com.github.mikephil.charting.components;

public class YAxis {
	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
