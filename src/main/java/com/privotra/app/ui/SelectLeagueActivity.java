/*
 * Lets the user choose a league and returns it to the caller under LEAGUE_KEY with RESULT_OK. The
 * launching intent supplies either a center id or an array of league ids. A center id takes
 * precedence and loads that center's active leagues in one request. An id array starts one request
 * per id, and the answers are collected and shown together, newest first. With neither extra, the
 * screen logs an error and closes. Both paths end in LeagueAdapter, which shows each league's
 * name.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.League;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.util.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectLeagueActivity extends BaseActivity {

	private static final String LOGTAG = "Select League Activity";
	
	public static final String CENTER_ID_KEY = "CENTER_ID_KEY";
	/**
	 * The stored key string is "LEAGUE_ID_KEY", so a sender must use this constant rather than
	 * spelling out the constant's name.
	 */
	public static final String LEAGUE_IDS_KEY = "LEAGUE_ID_KEY";
	public static final String LEAGUE_KEY = "LEAGUE_KEY";
	
	public static final int RESULT_KEY = 12378;
	
	// UI
	private ListView leaguesList;
	
	private int centerId;
	private int[] leagueIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_league);
		
		this.setProgressTitleId(R.string.progress_title_leagues);
		
		this.assignUIElements();
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.leaguesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				League league = (League)parent.getItemAtPosition(position);
				
				Intent intent = new Intent();
				
				intent.putExtra(LEAGUE_KEY, league);
							
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		Intent startIntent = this.getIntent();
		
		// getIntExtra gives -1 when the center id is absent, and getIntArrayExtra gives null when
		// the id array is absent.
		this.centerId = startIntent.getIntExtra(CENTER_ID_KEY, -1);
		this.leagueIds = startIntent.getIntArrayExtra(LEAGUE_IDS_KEY);
		
		// The center id is checked first, so an intent carrying both extras loads by center and
		// ignores the ids.
		if(this.centerId != -1)
		{
			this.retrieveCenterLeagues();
		}
		else if(this.leagueIds != null)
		{
			this.retrieveLeagues();
		}
		else
		{
			Log.e(LOGTAG, "League Ids or Center Id not found.");
			this.finish();
		}
	}
	
	/**************************************************************
	 * 
	 * Assigns the UI Elements to member variables
	 *
	 **************************************************************/
	private void assignUIElements() {
		this.leaguesList = (ListView)this.findViewById(R.id.activity_selectleague_listview_leagues);
	}

	/**************************************************************
	 * 
	 * Loads the active leagues for the center
	 *
	 **************************************************************/
	private void retrieveCenterLeagues() {
		CenterServices centerServices = new CenterServices();
		
		Callback<League[]> callback = new Callback<League[]>() {
			
			@Override
			public void success(League[] leagues, Response response) {
				showProgressDialog(false);
				
				// An empty array leaves the list without an adapter, so nothing is listed and no
				// message appears.
				if(leagues.length != 0)
				{
					leaguesList.setAdapter(new LeagueAdapter(leagues));
				}
			}
			
			@Override
			public void failure(RetrofitError error, Response response, String body) {
				showProgressDialog(false);
				showErrorMessage(body);
			}
		};
		
		this.showProgressDialog(true);
		
		centerServices.getLeaguesActive(this.centerId, 0, 100, callback);
	}
	
	/**************************************************************
	 * 
	 * Loads each league by id and shows them once all have arrived
	 *
	 **************************************************************/
	private void retrieveLeagues() {
		
		// Every response in this call shares this list. It is final so that the anonymous callback
		// can capture it.
		final ArrayList<League> leagues = new ArrayList<League>();
		
		Callback<League> callback = new Callback<League>() {
			
			@Override
			public void success(League league, Response response) {
				// Adding a league and checking the count run under the list's lock, so two
				// arrivals cannot both see the final count or interleave their adds.
				synchronized(leagues)
				{
					leagues.add(league);
					
					// The list is shown only once the number of received leagues equals the number
					// of requested ids. With three ids, the first two successes just store their
					// league, and the third sorts and shows all three.
					if(leagues.size() == leagueIds.length)
					{
						League[] leagueArray = new League[leagues.size()];
						leagueArray = leagues.toArray(leagueArray);
						
						// Sort them by date, newest first
						Arrays.sort(leagueArray, new Comparator<League>() {

							@Override
							public int compare(League l1, League l2) {
								// Comparing l2 to l1 reverses the natural order, so the later
								// creation date comes first.
								return l2.getDateCreated().compareTo(l1.getDateCreated());
							}
						});
						
						leaguesList.setAdapter(new LeagueAdapter(leagueArray));
					}
				}
				
				// This runs on every success, not only on the one that completes the list.
				showProgressDialog(false);
			}
			
			@Override
			public void failure(RetrofitError error, Response response, String body) {
				showProgressDialog(false);
				showErrorMessage(body);
			}
		};
		
		BowlerServices bowlerServices = new BowlerServices();
		
		for(int id : this.leagueIds)
		{
			// The dialog is shown once per request, and each success or failure hides it.
			this.showProgressDialog(true);
			bowlerServices.getLeague(id, callback);
		}
	}
	
	/**************************************************************
	 * 
	 * LeagueAdapter
	 *
	 **************************************************************/
	private class LeagueAdapter extends ArrayAdapter<League> {

		private final LayoutInflater inflater;
		
		public LeagueAdapter(League[] leagues) {
			super(SelectLeagueActivity.this, android.R.layout.simple_list_item_1, leagues);
			
			this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
			{
				convertView = this.inflater.inflate(android.R.layout.simple_list_item_1, null);
			}
			
			TextView leagueName = (TextView)convertView.findViewById(android.R.id.text1);

			League league = this.getItem(position);
			
			// Shows the league name instead of ArrayAdapter's default toString text.
			leagueName.setText(league.getLeagueName());
			
			return convertView;
		}
		
	}
}
