/*
 * Asks the user to confirm a bowler's position in a game. onCreate reads a Game and a position
 * number from the intent and closes if either is missing; otherwise it shows the name, score,
 * latest frame and position from the matching position summary. Tapping yes returns RESULT_OK, and
 * any other tap closes with the default result.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.PositionSummary;

public class GameConfirmActivity extends BaseActivity {

	public static final String GAME_KEY = "GAME_KEY";
	public static final String POSITION_KEY = "POSITION_KEY";
	public static final int RESULT_KEY = 12383;

	private static final String LOGTAG = "Game confirm Fragment";

	private Game game;
	private int position;

	private Button yesButton;
	private Button noButton;
	private TextView bowlerName;
	private TextView positionTitle;
	private TextView scoreTitle;
	private TextView frameTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gameconfirm);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		assignUIElements();

		Intent startIntent = getIntent();

		game = (Game) startIntent.getSerializableExtra(GAME_KEY);
		position = startIntent.getIntExtra(POSITION_KEY, -1);

		// A position of -1 is the getIntExtra default, so a missing POSITION_KEY counts as missing
		// game info.
		if (game == null || position == -1) {
			Log.e(LOGTAG, "Game info not found");
			finish();
		} else {
			displayGameInfo();
		}
	}

	private void assignUIElements() {
		yesButton = (Button) findViewById(R.id.activity_gameconfirm_button_yes);
		noButton = (Button) findViewById(R.id.activity_gameconfirm_button_no);

		bowlerName = (TextView) findViewById(R.id.activity_gameconfirm_textview_name);
		positionTitle = (TextView) findViewById(R.id.activity_gameconfirm_textview_position);
		frameTitle = (TextView) findViewById(R.id.activity_gameconfirm_textview_frame);
		scoreTitle = (TextView) findViewById(R.id.activity_gameconfirm_textview_score);
	}

	/**
	 * Uses the first summary whose position number matches; if none matches, the fields keep their
	 * layout text.
	 */
	private void displayGameInfo() {
		for (PositionSummary summary : game.getPositionSummaries()) {
			if (summary.getPositionNumber() != position) {
				continue;
			}
			bowlerName.setText(summary.getBowlerName());
			scoreTitle.setText(String.valueOf(summary.getScore()));
			frameTitle.setText(String.valueOf(summary.getLatestFrame()));
			positionTitle.setText(String.format("Position: %d",
					summary.getPositionNumber()));
			break;
		}
	}

	/**
	 * Handler for both buttons; only the yes button sets RESULT_OK, so tapping no closes with the
	 * default RESULT_CANCELED.
	 */
	public void onButtonClick(View btn) {
		if (btn.getId() == yesButton.getId()) {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}
}
