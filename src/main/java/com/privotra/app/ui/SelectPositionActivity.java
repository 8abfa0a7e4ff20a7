/*
 * Shows the positions of one game and opens the in-game screen to watch the bowler at the tapped
 * position. onCreate reads the game id, center and lane from the launching intent. A game id of -1
 * closes the screen. Otherwise loadPositions requests the game's positions through GameServices
 * and fills the list with a PositionAdapter. The center and lane are kept in fields because
 * loadGame, run on a tap, needs them to build the intent for InGameActivity.
 */
package com.privotra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.privotra.app.R;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Lane;
import com.privotra.app.core.models.Position;
import com.privotra.app.core.models.WatchGamePosition;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.ui.adapter.PositionAdapter;
import com.privotra.app.util.Callback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectPositionActivity extends BaseActivity {

	private static final String LOGTAG = "Select Position Activity";
	
	public static final String CENTER_KEY = "CENTER_KEY";
	public static final String GAME_ID_KEY = "GAME_ID_KEY";
	public static final String LANE_KEY = "LANE_KEY";
	
	public static final int RESULT_KEY = 12390;
	
	private ListView positionsList;
	
	private int gameId;
	
	private Center center;
	private Lane lane;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_position);
		
		this.setProgressTitleId(R.string.progress_title_positions);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.assignUIElements();
		
		this.positionsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast relies on the list's adapter holding Position items, as installed in
				// loadPositions.
				Position selected = (Position)parent.getItemAtPosition(position);
				
				loadGame(selected);
			}
		});
		
		Intent startIntent = this.getIntent();
		
		// getIntExtra returns -1 when the extra is absent, and that is the case checked below.
		this.gameId = startIntent.getIntExtra(GAME_ID_KEY, -1);
		this.center = (Center)startIntent.getSerializableExtra(CENTER_KEY);
		// Only the game id is checked before use. The center and lane are stored as they arrive,
		// for loadGame.
		this.lane = (Lane)startIntent.getSerializableExtra(LANE_KEY);
		
		if(this.gameId != -1)
		{
			this.loadPositions();
		}
		else
		{
			Log.e(LOGTAG, "Game Id not found.");
			
			this.finish();
		}
	}
	
	/**************************************************************
	 * 
	 * Assigns the UI Elements to member variables
	 *
	 **************************************************************/
	private void assignUIElements() {
		this.positionsList = (ListView)this.findViewById(R.id.activity_select_positions_listview_positions);
	}
	
	/**************************************************************
	 * 
	 * Loads the positions of the game
	 *
	 **************************************************************/
	private void loadPositions() {
		Callback<WatchGamePosition> callback = new Callback<WatchGamePosition>() {
			
			@Override
			public void success(WatchGamePosition watchGamePosition, Response response) {
				showProgressDialog(false);
				
				// The adapter receives this activity as its context together with the positions
				// list taken from the response.
				positionsList.setAdapter(new PositionAdapter(SelectPositionActivity.this, watchGamePosition.getPositions()));
			}
			
			@Override
			public void failure(RetrofitError error, Response response, String body) {
				showProgressDialog(false);
				showErrorMessage(body);
			}
		};
		
		// The dialog is shown before the request so that the callback's hide call balances it.
		this.showProgressDialog(true);
		
		GameServices gameServices = new GameServices();
		gameServices.getGamePositions(this.gameId, callback);
	}
	
	/**************************************************************
	 * 
	 * Opens the game to watch the bowler at the selected position
	 *
	 **************************************************************/
	private void loadGame(Position position) {
		Intent intent = new Intent(this, InGameActivity.class);
		
		// These extras use literal key names rather than constants. The game id here comes from
		// the lane, not from the gameId field read at start.
		intent.putExtra("GAME_ID_KEY", lane.getGameId());
		intent.putExtra("CENTER_ID_KEY", center.getCenterId());
		intent.putExtra("CENTER_NAME_KEY", center.getName());
		intent.putExtra("LANE_NUMBER_KEY", lane.getLaneNumber());
		intent.putExtra("POSITION_KEY", position.getPosition());
		// Marks the game as watched rather than manual, and passes the bowler name taken from the
		// tapped position.
		intent.putExtra("MANUAL_GAME_KEY", false);
		intent.putExtra("WATCH_GAME_KEY", true);
		intent.putExtra("WATCH_GAME_NAME_KEY", position.getBowlerName());
		
		this.startActivity(intent);
	}
}
