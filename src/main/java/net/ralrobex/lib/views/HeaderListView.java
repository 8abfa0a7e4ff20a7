package net.ralrobex.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.ralrobex.lib.adapter.IHeaderListAdapter;

/**
 * ListView that keeps the current section's header pinned at the top. The header view is drawn
 * over the rows; an adapter implementing IHeaderListAdapter says, per first visible position,
 * whether it is gone, visible or being pushed up by the next section, and fills it in.
 */
public class HeaderListView extends ListView implements AbsListView.OnScrollListener {

	private IHeaderListAdapter headerAdapter;
	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	public HeaderListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public HeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	/**
	 * The pinned header. It is not added as a child; it is measured, laid out and drawn by this
	 * list.
	 */
	public void setHeaderView(View view) {
		headerView = view;
		// Fading edges would be drawn over the pinned header.
		if (headerView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	/**
	 * Adapters that do not implement IHeaderListAdapter get no pinned header.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		headerAdapter = adapter instanceof IHeaderListAdapter ? (IHeaderListAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Positions and fills the pinned header for the first visible position. When pushed up, the
	 * header moves up with the bottom of the first row and fades (alpha 255 to 0).
	 */
	private void configureHeaderView(int position) {
		if (headerView == null || headerAdapter == null) {
			headerVisible = false;
			return;
		}

		switch (headerAdapter.getHeaderState(position)) {
			case GONE:
				headerVisible = false;
				break;

			case VISIBLE:
				headerAdapter.configureHeader(headerView, position, 255);
				if (headerView.getTop() != 0) {
					headerView.layout(0, 0, headerWidth, headerHeight);
				}
				headerVisible = true;
				break;

			case PUSHED_UP:
				View firstView = getChildAt(0);
				int y = 0;
				int alpha = 255;
				if (firstView != null && firstView.getBottom() < headerHeight) {
					y = firstView.getBottom() - headerHeight;
					alpha = 255 * (headerHeight + y) / headerHeight;
				}
				headerAdapter.configureHeader(headerView, position, alpha);
				if (headerView.getTop() != y) {
					headerView.layout(0, y, headerWidth, headerHeight + y);
				}
				headerVisible = true;
				break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		configureHeaderView(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
