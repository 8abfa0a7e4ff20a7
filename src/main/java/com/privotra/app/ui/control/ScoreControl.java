/*
 * Drives a bowling scorecard screen: ten FrameControl views, ten pin images and a set of edit
 * buttons, all looked up from the activity when it is built. Throws live in a 21-slot array
 * indexed by square: even and odd squares below 18 are a frame's first and second ball, and
 * squares 18 to 20 are the last frame. When a FrameControl reports a selected roll, rollSelected
 * asks selectRoll which panel to show and reloads the pins. Button and pin clicks arrive through
 * onButtonClick and onPinClick. A recorded ball goes through addCurrentThrow, which builds it with
 * ScoreUtils, stores it and reports it through ScoreCallback.squareEdited.
 */
package com.privotra.app.ui.control;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.privotra.app.R;
import com.privotra.app.constants.RolltechConstants;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.util.ScoreUtils;

/**
 * Every FrameControl built in initViews gets this object as its listener, so roll taps on any
 * frame come back through rollSelected.
 */
public class ScoreControl implements FrameControl.FrameSelectionListener
{
	
	private static final String TAG = ScoreControl.class.getSimpleName();
	
	/**
	 * Events sent to the host screen; squareEdited carries the square index and the throw just
	 * built for it.
	 */
	public interface ScoreCallback
	{
		void beginEditing();
		void cancelEditing();
		void endOfScorecard();
		void doneWatching();
		void gameOver();
		void squareEdited(int square, BallThrow ball);
	}
	
	/**
	 * The views and buttons must be looked up first, because resetPins and the show calls below
	 * touch pins and buttons.
	 */
	public ScoreControl(Activity activity, ScoreCallback callback, boolean isWatch, boolean isManual)
	{
		this.callback = callback;
		this.isWatch = isWatch;
		this.isManual = isManual;
		initViews(activity);
		initButtons(activity);
		pinsState = new boolean[10];
		resetPins();
		// The two fields share one array here, so until Edit stores a clone, Cancel restores the
		// live array itself.
		savedPinsState = pinsState;
		ballThrows = new BallThrow[21];
		
		// Watch mode hides editing and shows only the done-watching button; manual mode opens the
		// score panel at once; any other mode starts on the Edit button.
		if (isWatch)
		{
			ScoreUtils.showViews(false, editPanel);
			ScoreUtils.showViews(true, doneWatch);
		}
		else if (isManual)
		{
			ScoreUtils.showViews(false, doneWatch);
			showEditing(false);
		}
		else
		{
			showEnableEdit();
		}
	}
	
	/**
	 * When true, resetPins starts every pin down instead of up.
	 */
	private boolean pinLeaveScoring = false;
	ScoreCallback callback;
	
	/* frame watchers */
	private FrameControl[] frameControls;
	/**
	 * Highest square holding a throw, found by calculateLastFilled; selectRoll uses it to keep a
	 * first ball from being picked past the next open square.
	 */
	private int lastFilled;
	private int curFrame;
	private int curSquare;
	

	/* pin state */
	private BallThrow[] ballThrows;
	private BallThrow[] throwState;
	/**
	 * Gates pin taps in onPinClick; editingEnabled below gates roll selection in selectRoll
	 * instead.
	 */
	private boolean editEnabled = true;
	private boolean[] pinsState;
	private boolean[] savedPinsState;
	private ImageView[] pins;

	private boolean isWatch = false;
	private boolean isManual = false;
	private boolean isEditing = false;
	private boolean editingEnabled = true;

	/* view objects */
	private Button enableEdit, strikeBtn, spareBtn, cancelEdit, foul, doneEdit, doneWatch;
	private LinearLayout editPanel;


	/**
	 * Example of the pin reload: a stored standing-pin string "1100000000" leaves pins 0 and 1 up
	 * and all others down, since '1' maps to a standing pin.
	 */
	@Override
	public void rollSelected(int frame, int roll, boolean clear)
	{
		curFrame = frame;
		curSquare = ScoreUtils.frameRollToSquare(frame, roll);
		switch (selectRoll(frame, roll))
		{
			case SHOW_ENABLE_EDIT:
				isEditing = false;
				showEnableEdit();
				break;
			
			case DISABLE_ALL:
				isEditing = false;
				hideAll(true);
				break;
			
			case DESELECT_ALL:
				isEditing = false;
				deselect();
				break;
			
			case SHOW_SCORE_PANEL:
				showEditing(false);
				break;
			
			case SHOW_EDIT_PANEL:
				showEditing(true);
				isEditing = true;
				break;
			
			case CARD_FINISHED:
				isEditing = false;
				hideAll(false);
				callback.endOfScorecard();
				break;
		}
		
		//Unselect old items
		for (int i = 0; i < frameControls.length; i++)
			if (i != curFrame)
				frameControls[i].unselect();
		
		//Clear the pins
		if (clear)
		{
			// Reset first so an empty square shows a full rack, or an empty one with pin-leave
			// scoring.
			resetPins();
			if (ballThrows[curSquare] != null)
			{
				String b = ballThrows[curSquare].getStandingPinsAsBinary();
				for (int i = 0; i < b.length(); i++)
					pinsState[i] = b.charAt(i) == '1';
				updatePins();
			}
			else if (roll > 0 && ballThrows[curSquare - 1] != null && !ballThrows[curSquare - 1].getIsStrike() && !ballThrows[curSquare - 1].getIsSpare())
			{
				// An empty later ball of a frame (a reopened game) starts from the pins the ball
				// before it left, fallen ones locked, as when play moves on to it.
				String b = ballThrows[curSquare - 1].getStandingPinsAsBinary();
				for (int i = 0; i < b.length(); i++)
					pinsState[i] = b.charAt(i) == '1';
				updatePins();
				lockFallenPins();
			}
		}
	}
	
	public void onButtonClick(View btn)
	{
		switch (btn.getId())
		{
			// Strike and spare record the same leave, every pin down; only the button id differs.
			case R.id.activity_game_button_strike:
				addCurrentThrow("0000000000", false);
				break;
			
			case R.id.activity_game_button_spare:
				addCurrentThrow("0000000000", false);
				break;
			
			case R.id.activity_game_button_cancelEditing:
				// Restores the pins saved when Edit was pressed and hands control back to the
				// host.
				pinsState = savedPinsState;
				updatePins();
				showEnableEdit();
				isEditing = false;
				callback.cancelEditing();
				break;
			
			case R.id.activity_game_button_foul:
				// A foul is shown as a full rack and recorded with all pins standing plus the foul
				// flag.
				setPinLeave("1111111111");
				updatePins();
				addCurrentThrow("1111111111", true);
				break;
			
			case R.id.activity_game_button_doneEditing:
				// Records whatever pins the user left standing by tapping.
				addCurrentThrow(ScoreUtils.stateToString(pinsState), false);
				break;
			
			case R.id.activity_game_button_editFrame:
				// The button label also holds state: a label containing "Done" (from
				// showDoneButton or addDoneTime) or reading "View Game Card" ends the game through
				// gameOver. Otherwise the pins are cloned before clearFrame, so Cancel can bring
				// them back.
				if (!enableEdit.getText().toString().contains("Done") && !enableEdit.getText().toString().equals("View Game Card"))
				{
					if (!isWatch)
					{
						isEditing = true;
						savedPinsState = pinsState.clone();                                          //Save the current state
						showEditing(true);                                                          //Show the editing panel
						clearFrame(curFrame, ScoreUtils.squareToRoll(curSquare));                                               //Clear the currently "selected" frame
						callback.beginEditing();
					}
				}
				else
					callback.gameOver();
				break;
			
			case R.id.activity_game_button_doneWatching:
				callback.doneWatching();
				break;
		}
	}
	
	/**
	 * On a first ball (roll 0) the frame display is cleared before the new value is drawn, so
	 * later rolls of that frame are not left shown. The square after a strike, or after any edited
	 * ball, is dropped. Editing stops after the ball that closes a frame: square 3 (odd, below 18)
	 * ends it, a strike below 18 ends it, square 19 ends it unless it is a spare or square 18 was
	 * a strike, and square 20 always ends it.
	 */
	private void addCurrentThrow(String leave, boolean isFoul)
	{
		BallThrow ball = ScoreUtils.createThrow(ballThrows, ScoreUtils.stringToState(leave), curSquare, isFoul);
		if (ScoreUtils.squareToRoll(curSquare) == 0)
			frameControls[curFrame].clear();
		// The last flag sits where updateSquare passes getEdited; here it is true for every throw
		// entered outside manual mode.
		frameControls[curFrame].setRollValue(ScoreUtils.squareToRoll(curSquare), ScoreUtils.getScoreSymbol(ball), false, !isManual);
		
		ballThrows[curSquare] = ball;
		
		//Clear out any future throw for a strike
		if (ball.getIsStrike() && curSquare + 1 < ballThrows.length && ballThrows[curSquare + 1] != null)
			ballThrows[curSquare + 1] = null;
		
		//Clear out any future throw for an edited throw
		if (isEditing && curSquare + 1 < ballThrows.length && ballThrows[curSquare + 1] != null)
			ballThrows[curSquare + 1] = null;
		
		if (isEditing && ((curSquare < 18 && curSquare % 2 == 1) //Either end of first nine frames or strike
					|| (curSquare < 18 && ballThrows[curSquare].getIsStrike()) || (curSquare == 19 && !ballThrows[curSquare].getIsSpare() && !ballThrows[curSquare - 1].getIsStrike())
				|| (curSquare == 20))) //Spare in last frame or no strike
		{
			isEditing = false;
			deselect();
		}
		callback.squareEdited(curSquare, ball);
	}
	
	/**
	 * NONE leaves the screen as it is, since rollSelected has no case for it.
	 */
	private enum SelectionResults
	{
		SHOW_ENABLE_EDIT, DISABLE_ALL, DESELECT_ALL, SHOW_SCORE_PANEL, SHOW_EDIT_PANEL, CARD_FINISHED, NONE
	}
	
	/**
	 * Maps a selected frame and roll to a panel state. The "View Game Card" label or editing being
	 * turned off both freeze selection.
	 */
	private SelectionResults selectRoll(int frame, int roll)
	{
		int square = ScoreUtils.frameRollToSquare(frame, roll);
		
		if (enableEdit.getText().toString().equals("View Game Card"))
			return SelectionResults.NONE;
		
		if (!editingEnabled)
			return SelectionResults.NONE;
		
		switch (roll)
		{
			case 0:
				// Manual entry opens the score panel for an empty first ball when it is square 0,
				// when the square before is filled, or when the square two back is a strike, whose
				// partner square stays empty.
				if (isManual && ballThrows[square] == null && (square - 1 < 0 || ballThrows[square - 1] != null || (ballThrows[square - 2] != null && ballThrows[square - 2].getIsStrike())))
					return SelectionResults.SHOW_SCORE_PANEL;
				else
					return (square > (lastFilled + 1) && (ballThrows[lastFilled] == null || !ballThrows[lastFilled].getIsStrike() || square > (lastFilled + 2))) ? SelectionResults.DISABLE_ALL : SelectionResults.SHOW_ENABLE_EDIT; //Prevent skip
			
			case 1:
				// A second ball needs its first ball filled, and not a strike unless in the last
				// frame, where a strike still allows a second ball.
				if (ballThrows[square - 1] != null && (!ballThrows[square - 1].getIsStrike() || square >= 18)) //If this has a previous throw
				{
					if (ballThrows[square] != null)
						return SelectionResults.SHOW_ENABLE_EDIT;             //Roll is occupied
					else if (isManual && !isEditing)
						return SelectionResults.SHOW_SCORE_PANEL;    //Manual scoring mode and not editing
					else if (isEditing)
						return SelectionResults.SHOW_EDIT_PANEL;        //Show editing
					else
						return SelectionResults.SHOW_ENABLE_EDIT;                    //Enable editing (nothing to show yet)
				}
				else
					return SelectionResults.DISABLE_ALL; //Nothing depended on is set yet
			
			case 2:
				// Only square 20 reaches here. A third ball is allowed after a strike or spare on
				// square 19 or a strike on square 18.
				if (ballThrows[square - 1] != null && ballThrows[square - 2] != null)            //Two previous throws exist
				{
					if (ballThrows[square - 1].getIsStrike() || ballThrows[square - 1].getIsSpare() || ballThrows[square - 2].getIsStrike())
					{
						if (isManual && !isEditing)
							return SelectionResults.SHOW_SCORE_PANEL;
						else if (isEditing)
							return SelectionResults.SHOW_EDIT_PANEL;
						else
							return SelectionResults.SHOW_ENABLE_EDIT;    //Enable editing (nothing to show yet)
					}
					else
					{
						// Otherwise the last frame is closed: it is redrawn from squares 18 and 19
						// alone, both known to be filled by the check above.
						frameControls[9].clear();
						updateSquare(18, ballThrows[18]);
						updateSquare(19, ballThrows[19]);
						return isManual ? SelectionResults.CARD_FINISHED : SelectionResults.DISABLE_ALL;        //End of card
					}
				}
				else
					return SelectionResults.DISABLE_ALL;       //Two previous throws don't exist yet
			
			default:
				return SelectionResults.DISABLE_ALL;
		}
	}
	
	/**
	 * Squares where a strike is possible (even squares up to 18, 19 after a strike on 18, 20 after
	 * a strike or spare on 19) label the done button "Next" and offer strike in manual entry. The
	 * rest offer spare in manual entry, or "Done" while editing.
	 */
	private void showEditing(boolean edit)
	{
		if (!isWatch)
		{
			editEnabled = true;
			ScoreUtils.showViews(true, editPanel);
			ScoreUtils.showViews(false, enableEdit, doneWatch, cancelEdit, strikeBtn, spareBtn);
			if ((curSquare % 2 == 0 && curSquare < 19) || (curSquare == 19 && ballThrows[18] != null && ballThrows[18].getIsStrike()) || (curSquare == 20 && ballThrows[19] != null && (ballThrows[19]
					.getIsStrike() || ballThrows[19].getIsSpare())))
			{
				doneEdit.setText("Next"); //Allow strike only
				if (isManual && !edit)
					ScoreUtils.showViews(true, strikeBtn, foul, doneEdit);
				else
					ScoreUtils.showViews(true, cancelEdit, foul, doneEdit);
			}
			else
			{
				if (isManual && !edit)
					ScoreUtils.showViews(true, spareBtn, foul, doneEdit);
				else
				{
					doneEdit.setText("Done");
					ScoreUtils.showViews(true, cancelEdit, foul, doneEdit);
				}
			}
		}
	}
	
	/**
	 * Also turns off pin taps until showEditing or enableEdit runs again.
	 */
	private void showEnableEdit()
	{
		ScoreUtils.showViews(false, editPanel, strikeBtn, spareBtn, cancelEdit, foul, doneEdit);
		ScoreUtils.showViews(true, enableEdit);
		enableEdit.setText("Edit");
		enableEdit.setBackgroundResource(R.color.primary_orange);
		enableEdit.setClickable(true);
		editEnabled = false;
	}
	
	public void showDoneButton()
	{
		showEnableEdit();
		enableEdit.setText("Done with game");
	}
	
	/**
	 * With disable true the Edit button stays visible but greyed and unclickable, except in watch
	 * mode; with false it is hidden.
	 */
	public void hideAll(boolean disable)
	{
		ScoreUtils.showViews(false, editPanel, strikeBtn, spareBtn, cancelEdit, foul, doneEdit);
		if (disable && !isWatch)
		{
			ScoreUtils.showViews(true, enableEdit);
			enableEdit.setBackgroundResource(R.color.gray_light);
			enableEdit.setClickable(false);
		}
		else
			ScoreUtils.showViews(false, enableEdit);
	}
	
	private void updatePins()
	{
		for (int i = 0; i < pinsState.length; i++)
			pins[i].setImageResource(pinsState[i] ? R.drawable.pin_up : R.drawable.pin_down);
	}
	
	public void deselect()
	{
		for (FrameControl frame : frameControls)
			frame.unselect();
	}
	
	/**
	 * Stepping one square forward from a first ball below 18, or in the last frame after a ball
	 * that was neither strike nor spare, keeps the current pins and locks the fallen ones.
	 * Example: moving from square 2 to 3 passes false as clear, so rollSelected does not reload
	 * the rack.
	 */
	public void selectSquare(int square)
	{
		boolean clear = true;
		if (((curSquare % 2 == 0 && curSquare < 18) || (square > 0 && curSquare >= 18 && ballThrows[square - 1] != null && !ballThrows[square - 1].getIsStrike() && !ballThrows[square - 1].getIsSpare()))
				&& square - curSquare == 1)
		{
			clear = false;
			lockFallenPins();
		}

		frameControls[ScoreUtils.squareToFrame(square)].selectRoll(ScoreUtils.squareToRoll(square), clear);
	}
	
	/**
	 * Recomputes lastFilled before drawing; the split mark applies only to first balls (even
	 * squares). The ball passed in must not be null.
	 */
	public void updateSquare(int square, BallThrow ball)
	{
		calculateLastFilled();
		frameControls[ScoreUtils.squareToFrame(square)].setRollValue(ScoreUtils.squareToRoll(square), ScoreUtils.getScoreSymbol(ball), ball.getSplit() && ball.getSquare() % 2 == 0, ball.getEdited());
	}
	
	/**
	 * Rebuilds each throw through createThrow against the stored array, working from the last
	 * entry to the first; an entry that throws is logged to Crashlytics and the rest still load.
	 */
	public void updateBallThrows(BallThrow[] ballThrows)
	{
		for (int i = ballThrows.length - 1; i >= 0; i--)
		{
			try
			{
				BallThrow b = ballThrows[i];
				this.ballThrows[b.getSquare()] = ScoreUtils.createThrow(this.ballThrows, ScoreUtils.stringToState(b.getStandingPinsAsBinary()), b.getSquare(), b.getFoul());
				frameControls[b.getFrame()].setRollValue(ScoreUtils.squareToRoll(b.getSquare()), ScoreUtils.getScoreSymbol(b), (b.getSplit() && b.getSquare() % 2 == 0), b.getEdited());
			}
			catch (Exception e)
			{
				Crashlytics.logException(e);
			}
		}
		calculateLastFilled();
	}
	
	public void setFrameScore(int frame, int score)
	{
		frameControls[frame].setScore(score);
	}
	
	public boolean isEditing()
	{
		return isEditing;
	}
	
	public void clear()
	{
		// Both pairs of fields are set to shared new arrays, so Cancel without a later Edit
		// restores the live pin array.
		ballThrows = throwState = new BallThrow[21];
		pinsState = savedPinsState = new boolean[10];
		lastFilled = 0;
		curFrame = 0;
		curSquare = 0;
		resetPins();
		for (FrameControl frame : frameControls)
		{
			frame.clear();
			frame.unselect();
		}
	}

	/**
	 * If every square is empty, lastFilled keeps its previous value.
	 */
	public void calculateLastFilled()
	{
		for (int i = ballThrows.length - 1; i >= 0; i--)
		{
			if (ballThrows[i] != null)
			{
				lastFilled = i;
				break;
			}
		}
	}
	
	public void resetPins()
	{
		for (int i = 0; i < pinsState.length; i++)
		{
			pinsState[i] = !pinLeaveScoring;
            // Every pin becomes tappable again, undoing lockFallenPins.
            pins[i].setClickable(true);
		}

		updatePins();
	}
	
	public void setPinLeave(String leave)
	{
		pinsState = ScoreUtils.stringToState(leave);
		updatePins();
	}
	
	/**
	 * A pin stays tappable only while it is standing, so a later ball can only knock down pins the
	 * last one left.
	 */
	private void lockFallenPins()
	{
		for (int i = 0; i < pins.length; i++)
            pins[i].setClickable(pinsState[i]);
	}
	
	private void clearFrame(int frame, int roll)
	{
		frameControls[frame].clear(roll);
	}

	public void setPinLeaveScoring(boolean pinLeaveScoring)
	{
		this.pinLeaveScoring = pinLeaveScoring;
	}

	public void disableEdit()
	{
		ScoreUtils.setClickable(false, RolltechConstants.BUTTON_GREY_ALPHA, doneEdit, strikeBtn, spareBtn, cancelEdit, foul);
		editEnabled = false;
	}

	public void enableEdit()
	{
		ScoreUtils.setClickable(true, RolltechConstants.BUTTON_NORMAL_ALPHA, doneEdit, strikeBtn, spareBtn, cancelEdit, foul);
		editEnabled = true;
	}
	
	public void onPinClick(View v)
	{
		if (editEnabled)
		{
			// Each pin view's tag holds its index as a string.
			int key = Integer.parseInt((String) v.getTag());
			pinsState[key] = !pinsState[key];
			updatePins();
		}
	}
	
	/**
	 * Appends a seconds countdown, e.g. "Edit (5)" or "Done with game (5)". The second form
	 * contains "Done", so a tap then ends the game.
	 */
	public void addDoneTime(int seconds)
	{
		enableEdit.setText((enableEdit.getText().toString()
				.contains("Edit") ? "Edit" : "Done with game") + " (" + seconds + ")");
	}
	
	public void showViewCardButton()
	{
		showEnableEdit();
		enableEdit.setText("View Game Card");
	}
	
	/**
	 * Turning editing off also disables and hides the edit controls; turning it on only sets the
	 * flag.
	 */
	public void setEditingEnabled(boolean enable)
	{
		editingEnabled = enable;
		if (!enable)
		{
			disableEdit();
			hideAll(false);
		}
	}
	
	/* init views */
	private void initViews(Activity activity)
	{
		int selColor = activity.getResources().getColor(R.color.primary_orange);
		int lightBack = activity.getResources().getColor(R.color.gray_light);
		int darkBack = activity.getResources().getColor(R.color.gray_dark);
		// Frames alternate dark and light backgrounds, with even indexes dark.
		frameControls = new FrameControl[]{
				new FrameControl(0, activity.findViewById(R.id.frame_1), this, selColor, darkBack),
				new FrameControl(1, activity.findViewById(R.id.frame_2), this, selColor, lightBack),
				new FrameControl(2, activity.findViewById(R.id.frame_3), this, selColor, darkBack),
				new FrameControl(3, activity.findViewById(R.id.frame_4), this, selColor, lightBack),
				new FrameControl(4, activity.findViewById(R.id.frame_5), this, selColor, darkBack),
				new FrameControl(5, activity.findViewById(R.id.frame_6), this, selColor, lightBack),
				new FrameControl(6, activity.findViewById(R.id.frame_7), this, selColor, darkBack),
				new FrameControl(7, activity.findViewById(R.id.frame_8), this, selColor, lightBack),
				new FrameControl(8, activity.findViewById(R.id.frame_9), this, selColor, darkBack),
				new FrameControl(9, activity.findViewById(R.id.frame_10), this, selColor, lightBack)
		};

		pins = new ImageView[] {
				(ImageView) activity.findViewById(R.id.pin00),
				(ImageView) activity.findViewById(R.id.pin01),
				(ImageView) activity.findViewById(R.id.pin02),
				(ImageView) activity.findViewById(R.id.pin03),
				(ImageView) activity.findViewById(R.id.pin04),
				(ImageView) activity.findViewById(R.id.pin05),
				(ImageView) activity.findViewById(R.id.pin06),
				(ImageView) activity.findViewById(R.id.pin07),
				(ImageView) activity.findViewById(R.id.pin08),
				(ImageView) activity.findViewById(R.id.pin09)
		};

		// One shared touch listener serves all ten pins and forwards its clicks to onPinClick.
		ScoreUtils.PinTouchListener pinListener = new ScoreUtils.PinTouchListener(pins, new ScoreUtils.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPinClick(v);
			}
		});

		for(View p : pins)
			p.setOnTouchListener(pinListener);
	}
	
	/**
	 * These buttons must be set before the constructor's show calls, which read them.
	 */
	private void initButtons(Activity activity)
	{
		enableEdit = (Button) activity.findViewById(R.id.activity_game_button_editFrame);
		editPanel = (LinearLayout) activity.findViewById(R.id.activity_game_editPanel);
		strikeBtn = (Button) activity.findViewById(R.id.activity_game_button_strike);
		spareBtn = (Button) activity.findViewById(R.id.activity_game_button_spare);
		cancelEdit = (Button) activity.findViewById(R.id.activity_game_button_cancelEditing);
		foul = (Button) activity.findViewById(R.id.activity_game_button_foul);
		doneEdit = (Button) activity.findViewById(R.id.activity_game_button_doneEditing);
		doneWatch = (Button) activity.findViewById(R.id.activity_game_button_doneWatching);
	}
}
