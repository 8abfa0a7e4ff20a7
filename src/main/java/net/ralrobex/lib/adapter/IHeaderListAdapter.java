/*
 * Contract for a list adapter's header: its background, per-position state, view id, and
 * configuration with an alpha.
 */
package net.ralrobex.lib.adapter;

import android.view.View;

public interface IHeaderListAdapter {
	
	public enum HeaderState {
		GONE, VISIBLE, PUSHED_UP
	};
	
	void setHeaderBackgroundDrawableId(int resid);
	
	HeaderState getHeaderState(int position);
	
	int getHeaderId();
	
	void configureHeader(View header, int position, int alpha);

}
