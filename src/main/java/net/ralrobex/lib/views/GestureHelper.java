package net.ralrobex.lib.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that runs a view's touches through a GestureDetector and reports each gesture,
 * with the touched view, to a GestureHelperActionListener. One helper can serve several views.
 */
public class GestureHelper implements View.OnTouchListener, GestureDetector.OnGestureListener {

	public enum ACTION {
		DOWN, SHOW_PRESS, SINGLE_TAP_UP, SCROLL, LONG_PRESS, FLING
	}

	public interface GestureHelperActionListener {
		/**
		 * DOWN, SHOW_PRESS, SINGLE_TAP_UP and LONG_PRESS. Return true when handled.
		 */
		boolean onAction(ACTION action, View view, MotionEvent motionEvent);

		/**
		 * SCROLL (distances) and FLING (velocities): the first down event, the current event and
		 * the two values.
		 */
		boolean onAction(ACTION action, View view, MotionEvent firstEvent, MotionEvent currentEvent, float x, float y);
	}

	private final GestureDetector gestureDetector;
	private final GestureHelperActionListener listener;
	/**
	 * The view of the touch in progress, reported with its gestures.
	 */
	private View view;

	public GestureHelper(Context context, GestureHelperActionListener listener) {
		this.listener = listener;
		this.gestureDetector = new GestureDetector(context, this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		view = v;
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Always consumes the down event, so the rest of the gesture reaches this helper whatever the
	 * listener answers.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		listener.onAction(ACTION.DOWN, view, e);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		listener.onAction(ACTION.SHOW_PRESS, view, e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return listener.onAction(ACTION.SINGLE_TAP_UP, view, e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return listener.onAction(ACTION.SCROLL, view, e1, e2, distanceX, distanceY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		listener.onAction(ACTION.LONG_PRESS, view, e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return listener.onAction(ACTION.FLING, view, e1, e2, velocityX, velocityY);
	}
}
