/*
 * Shows one league's name and statistics for the bowler passed in the intent, and lets the bowler
 * switch to another of their leagues. onCreate binds the views and, when a bowler is present,
 * calls retrieveLeagueIds, which fills leagueIds from the server and loads the name and stats of
 * the first entry. leagueIds is shared state: retrieveLeagueName, retrieveLeagueStats, the edit
 * button and onActivityResult all index into it or pass it on, so it has to be loaded before they
 * run. A league chosen in SelectLeagueActivity comes back through onActivityResult, which finds
 * its index and refetches the stats.
 */
package com.privotra.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.League;
import com.privotra.app.core.models.LeagueStats;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.util.Callback;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Display league information for a bowler
 * 
 *
 */
public class MyLeaguesActivity extends BaseActivity {
	private static final String LOGTAG = "My Leagues Activity";

	/**
	 * Intent extra key under which the caller passes a serializable Bowler.
	 */
	public static final String BOWLER_KEY = "BOWLER_KEY";
	
	private ImageView leagueEdit;
	private TextView leagueName;
	
	private TextView averageScore;
	private TextView handicap;
	private TextView totalGames;
	private TextView highScore;

	private TextView strikePercentage;
	private TextView openFramePercentage;
	private TextView averageFrame;
	private TextView sparePercentage;
	private TextView splitPercentage;
	private TextView singlePinPercentage;
	private TextView multiPinPercentage;
	
	private Bowler bowler;
	/**
	 * Ids of the bowler's leagues in the order the server returns them; null until
	 * retrieveLeagueIds succeeds, and empty when the bowler has none.
	 */
	private int[] leagueIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_leagues);
		setProgressTitleId(R.string.progress_title_leagues);
		
		assignUIElements();
		
		// set the league edit button
		int color = Color.parseColor("#fa9537");
		// SRC_ATOP tints the icon's drawn pixels with the orange while leaving its transparent
		// areas transparent.
		leagueEdit.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		
		// Get the bowler from the activity
		bowler = (Bowler)getIntent().getSerializableExtra(BOWLER_KEY);
		
		// Without a bowler there is no user id for any request, so the activity logs the problem
		// and closes.
		if(bowler != null) {
			retrieveLeagueIds();
		} else {
			Log.e(LOGTAG, "Bowler not found.");
			finish();
		}
	}
	
	private void assignUIElements() {
		leagueEdit = (ImageView)findViewById(R.id.activity_myleagues_imageview_leagueEdit);
		leagueName = (TextView)findViewById(R.id.activity_myleagues_textview_leaguename);
		
		averageScore = (TextView)findViewById(R.id.activity_myleagues_textview_averageScore);
		handicap = (TextView)findViewById(R.id.activity_myleagues_textview_handicap);
		totalGames = (TextView)findViewById(R.id.activity_myleagues_textview_totalGames);
		highScore = (TextView)findViewById(R.id.activity_myleagues_textview_highScore);
		
		averageFrame = (TextView)findViewById(R.id.activity_myleagues_textview_avgFrame);
		strikePercentage = (TextView)findViewById(R.id.activity_myleagues_textview_strikePercentage);
		openFramePercentage = (TextView)findViewById(R.id.activity_myleagues_textview_openFramePercentae);
		sparePercentage = (TextView)findViewById(R.id.activity_myleagues_textview_sparePercentage);
		splitPercentage = (TextView)findViewById(R.id.activity_myleagues_textview_splitPercentage);
		singlePinPercentage = (TextView)findViewById(R.id.activity_myleagues_textview_singlePinPercentage);
		multiPinPercentage = (TextView)findViewById(R.id.activity_myleagues_textview_multiPinPercentage);
	}

	private void retrieveLeagueIds() {
		// Grab  the leagueId's for the bowler before anything
		Callback<Bowler[]> callback = new Callback<Bowler[]>() {
			@Override
			public void success(Bowler[] bowlers, Response response) {
				// Only the first returned bowler is read, and its leagues become leagueIds.
				League[] leagues = bowlers[0].getBowlersInLeague();
				
				if(leagues != null) {
					leagueIds = new int[leagues.length];
					for(int i = 0; i < leagues.length; i++) leagueIds[i] = leagues[i].getLeagueId();
				} else {
					// A null league list becomes an empty array, so the length check below and
					// later loops work without a null test.
					leagueIds = new int[0];
				}
				
				// With no leagues, no name or stats are requested and the views keep their layout
				// contents.
				if(leagueIds.length > 0) {
					// Show first league
					retrieveLeagueName(0);
					retrieveLeagueStats(0);
				}
				
				showProgressDialog(false);
			}

			@Override
			public void failure(RetrofitError error, Response response, String body) {
				showProgressDialog(false);
				// The same fixed message is shown for every failure; the response body is not
				// used.
				showErrorMessage("No stats are available for this league");
			}
		};
		
		// Call the server to get the leagues
		showProgressDialog(true);
		BowlerServices bowlerServices = new BowlerServices();
		bowlerServices.getLeagues(bowler.getUserId(), callback);
	}
	
	/**
	 * position is an index into leagueIds, not a league id: with leagueIds of {12, 40}, position 0
	 * requests league 12.
	 */
	private void retrieveLeagueName(int position) {
		// Get the name of the league
		Callback<League> callback = new Callback<League>() {
			@Override
			public void success(League league, Response response) {
				leagueName.setText(league.getLeagueName());
				
				showProgressDialog(false);
			}

			@Override
			public void failure(RetrofitError error, Response response, String body) {
				showProgressDialog(false);
				showErrorMessage(body);
			}
		};
		
		showProgressDialog(true);
		BowlerServices bowlerServices = new BowlerServices();
		bowlerServices.getLeague(leagueIds[position], callback);
	}
	
	/**
	 * Takes an index into leagueIds and fills every stats view from one LeagueStats reply for this
	 * bowler and league.
	 */
	private void retrieveLeagueStats(int position) {
		// Get the stats of the league
		Callback<LeagueStats> callback = new Callback<LeagueStats>() {
			@Override
			public void success(LeagueStats stats, Response response) {
				averageScore.setText(String.valueOf(stats.getAverageScore()));
				handicap.setText(String.valueOf(stats.getHandicap()));
				totalGames.setText(String.valueOf(stats.getGamesPlayed()));
				highScore.setText(String.valueOf(stats.getHighGame()));
				
				averageFrame.setText(String.valueOf(stats.getAverageFrameScore()));
				strikePercentage.setText(String.valueOf(stats.getStrikePercentage()));
				openFramePercentage.setText(String.valueOf(stats.getOpenFramePercentage()));
				sparePercentage.setText(String.valueOf(stats.getSparePercentage()));
				// The split view shows the open-frame split percentage, while the single-pin and
				// multi-pin views show spare percentages.
				splitPercentage.setText(String.valueOf(stats.getOpenFrameSplitPercentage()));
				singlePinPercentage.setText(String.valueOf(stats.getSparePercentageSinglePin()));
				multiPinPercentage.setText(String.valueOf(stats.getSparePercentageMultiPin()));

				showProgressDialog(false);
			}

			@Override
			public void failure(RetrofitError error, Response response, String body) {
				showProgressDialog(false);
				showErrorMessage(body);
			}
		};
		
		showProgressDialog(true);
		BowlerServices bowlerServices = new BowlerServices();
		bowlerServices.getLeagueStats(bowler.getUserId(), leagueIds[position], callback);
	}
	
	/**
	 * Sends the whole leagueIds array under LEAGUE_ID_KEY as the choices for SelectLeagueActivity.
	 */
	public void onLeagueEditClick(View btn) {
		// Edit the current league
		Intent intent = new Intent(this, SelectLeagueActivity.class);
		intent.putExtra("LEAGUE_ID_KEY", leagueIds);
		
		startActivityForResult(intent, SelectLeagueActivity.RESULT_KEY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the league request is handled; a cancel leaves the current league
		// on screen.
		if(resultCode == RESULT_OK && requestCode == SelectLeagueActivity.RESULT_KEY) {
			League selectedLeague = (League)data.getSerializableExtra("LEAGUE_KEY");
			
			// Find this leagueId in the array
			for(int i = 0; i < leagueIds.length; i++) {
				// A returned league whose id is not in leagueIds changes nothing.
				if(leagueIds[i] == selectedLeague.getLeagueId()) {
					// The name comes from the returned League itself, so no getLeague request is
					// made; only the stats are refetched, by the matched index.
					leagueName.setText(selectedLeague.getLeagueName());
					retrieveLeagueStats(i);
					
					break;
				}
			}
		}
	}
}
