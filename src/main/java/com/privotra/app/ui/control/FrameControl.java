/*
 * Drives one bowling frame's views: a tap on the frame number or a roll highlights that roll and
 * reports the frame and roll indexes to a listener. setRollValue stores a split flag per roll, and
 * selectRoll and unselect read those flags to choose between split drawables and plain colors, so
 * a roll's split state must be set before selection redraws it. A frame has two roll views, or
 * three when its layout supplies a third.
 */
package com.privotra.app.ui.control;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.privotra.app.R;

public class FrameControl implements View.OnClickListener {
	public static interface FrameSelectionListener {
		public void rollSelected(int frameNum, int roll, boolean clearConversions);
	}
	
	private FrameSelectionListener selectionListener;
	
	private TextView[] frameRolls;
	private TextView frameScore;
	private TextView frameNumber;
	
	private int number;
	/**
	 * Parallel to frameRolls, one flag per roll view, true when that roll was last set as a split.
	 */
	private boolean[] splits;
	
	private int selectedColor;
	
	public FrameControl(int frameNumber, View frame, FrameSelectionListener selectionListener, int selectedColor, int normalColor) {
		frame.setBackgroundColor(normalColor);
		
		number = frameNumber;
		
		this.selectedColor = selectedColor;

		this.selectionListener = selectionListener;
		
		this.frameNumber = (TextView) frame.findViewById(R.id.frame_number);
		frameScore = (TextView) frame.findViewById(R.id.frame_score);
		
		TextView roll1 = (TextView) frame.findViewById(R.id.roll_1);
		TextView roll2 = (TextView) frame.findViewById(R.id.roll_2);
		TextView roll3 = (TextView) frame.findViewById(R.id.roll_3);
		
		// Only the last frame's layout has a third roll
		if (roll3 == null) {
			frameRolls = new TextView[] {roll1, roll2};
			splits = new boolean[] {false, false};
		} else {
			frameRolls = new TextView[] {roll1, roll2, roll3};
			splits = new boolean[] {false, false, false};
		}
		
		// The stored number is zero-based and the label adds one, so frame 0 reads 1.
		this.frameNumber.setText(String.valueOf(frameNumber+1));
		
		assignClickHandlers();
	}
	
	private void assignClickHandlers() {
		frameNumber.setClickable(true);
		frameNumber.setOnClickListener(this);
		
		for (TextView roll : frameRolls) {
			roll.setClickable(true);
			roll.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Tapping the frame number falls through to the first roll, selecting roll 0.
		case R.id.frame_number:
		case R.id.roll_1:
			selectRoll(0, true);
			break;
		case R.id.roll_2:
			selectRoll(1, true);
			break;
		case R.id.roll_3:
			selectRoll(2, true);
			break;
		}
	}
	
	/**
	 * Repaints only this frame; another frame's highlight stays until its own unselect is called.
	 * Clicks always pass clearConversions as true.
	 */
	public void selectRoll(int roll, boolean clearConversions) {
		frameNumber.setBackgroundColor(selectedColor);
		
		for (int i = 0; i < frameRolls.length; i++) {
			if (splits[i]) {
				frameRolls[i].setBackgroundResource(i == roll ? R.drawable.split_selected : R.drawable.split_normal);
			} else {
				frameRolls[i].setBackgroundColor(i == roll ? selectedColor : Color.BLACK);
			}
		}
		
		// The listener is told after repainting, with the zero-based frame number and roll index.
		selectionListener.rollSelected(number, roll, clearConversions);
	}
	
	public void unselect() {
		frameNumber.setBackgroundColor(Color.TRANSPARENT);
		
		for (int i = 0; i < frameRolls.length; i++) {
			if (splits[i]) {
				frameRolls[i].setBackgroundResource(R.drawable.split_normal);
			} else {
				frameRolls[i].setBackgroundColor(Color.BLACK);
			}
		}
	}
	
	public int getFrameNumber() {
		return number;
	}
	
	/**
	 * Edited rolls get an edited background without regard to selection; the split flag set here
	 * is remembered so later selection redraws use the split drawables.
	 */
	public void setRollValue(int roll, String text, boolean split, boolean edited) {
		frameRolls[roll].setText(text);
		splits[roll] = split;
		
		if (split) {
			if (edited) {
				frameRolls[roll].setBackgroundResource(R.drawable.split_edited);
			} else {
				frameRolls[roll].setBackgroundResource(R.drawable.split_normal);
			}
		} else {
			if (edited) {
				frameRolls[roll].setBackgroundResource(R.drawable.edited);
			} else {
				frameRolls[roll].setBackgroundColor(Color.BLACK);
			}
		}
	}
	
	public void setScore(int score) {
		this.frameScore.setText(String.valueOf(score));
	}
	
	public void clear() {
		frameScore.setText("");
		for (TextView rollView : frameRolls) {
			rollView.setText("");
		}
		
		// Text and split flags are reset, but backgrounds keep what was last drawn until
		// selectRoll or unselect repaints them, which then uses plain colors.
		for (int i = 0; i < splits.length; i++) {
			splits[i] = false;
		}
	}
	
	// Clears the score and every roll after the given one
	public void clear(int startRoll) {
		// For startRoll 0 this empties rolls 1 and 2 and the frame total, while roll 0 keeps its
		// text and split flag.
		frameScore.setText("");
		for (int i = startRoll+1; i < frameRolls.length; i++) {
			frameRolls[i].setText("");
			splits[i] = false;
		}
	}
}
