/*
 * Lists the active lanes of a center, sorted by lane number, and opens the position picker for the
 * lane the user taps. The Center arrives serialized in the launching intent under CENTER_KEY. It
 * is kept in a field so the click handler can forward it. onCreate requests the lanes through
 * CenterServices, and the local callback hides the progress dialog and installs LaneAdapter, which
 * sorts its rows when it is constructed. A tap does not return a result: it starts
 * SelectPositionActivity with the lane, its game id and the center.
 */
package com.privotra.app.ui;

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
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Lane;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.util.Callback;

import java.util.Comparator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectLaneActivity extends BaseActivity {

	private static final String LOGTAG = "Select Lane Activity";
	
	public static final String CENTER_KEY = "CENTER_KEY";
	
	public static final int RESULT_KEY = 12380;
	
	private Center center;
	
	// UI
	private ListView lanesList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_lane);
		
		this.setProgressTitleId(R.string.progress_title_lanes);
		
		this.assignUIElements();
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.lanesList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Lane lane = (Lane)parent.getItemAtPosition(position);
				
				Intent intent = new Intent(SelectLaneActivity.this, SelectPositionActivity.class);
				
				// SelectPositionActivity reads these three extras by its own key constants. The
				// game id is passed on its own as well as inside the lane.
				intent.putExtra(SelectPositionActivity.GAME_ID_KEY, lane.getGameId());
				intent.putExtra(SelectPositionActivity.LANE_KEY, lane);
				intent.putExtra(SelectPositionActivity.CENTER_KEY, center);
				
				startActivity(intent);
			}
		});
		
		// getCenterId is called on the result directly, so the launching intent must carry the
		// center.
		this.center = (Center)this.getIntent().getSerializableExtra(SelectLaneActivity.CENTER_KEY);
		int centerId = this.center.getCenterId();
		
		// A center id of -1 means there is no usable center, so the screen logs the problem and
		// closes without requesting lanes.
		if(centerId != -1)
		{
			this.retrieveLanes(centerId);
		}
		else
		{
			Log.e(LOGTAG, "Center ID not found.");
			
			this.finish();
		}
	}
	
	/**************************************************************
	 * 
	 * Assigns the UI Elements to member variables
	 *
	 **************************************************************/
	private void assignUIElements() {
		this.lanesList = (ListView)this.findViewById(R.id.activity_selectlane_listview_lanes);
	}
	
	/**************************************************************
	 * 
	 * Loads the active lanes for the center
	 *
	 **************************************************************/
	private void retrieveLanes(int centerId) {
		CenterServices centerServices = new CenterServices();
		
		Callback<Lane[]> callback = new Callback<Lane[]>() {
			
			@Override
			public void success(Lane[] lanes, Response response) {
				showProgressDialog(false);
				
				lanesList.setAdapter(new LaneAdapter(lanes));
			}
			
			@Override
			public void failure(RetrofitError error, Response response, String body) {
				showProgressDialog(false);
				showErrorMessage(body);
			}
		};
		
		// The dialog is shown before the request starts so that the callback's hide call balances
		// it.
		this.showProgressDialog(true);
		
		centerServices.getActiveLanes(centerId, callback);
	}
	
	/**************************************************************
	 * 
	 * LaneAdapter, sorted by lane number
	 *
	 **************************************************************/
	private class LaneAdapter extends ArrayAdapter<Lane> {

		private final LayoutInflater inflater;
		
		public LaneAdapter(Lane[] lanes) {
			// Passing the array to the superclass lets sort reorder the adapter's own items in
			// place.
			super(SelectLaneActivity.this, android.R.layout.simple_list_item_2, lanes);
			
			this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			Comparator<Lane> comparator = new Comparator<Lane>() {
				
				@Override
				public int compare(Lane lhs, Lane rhs) {
					// Returns a negative value when lhs has the lower lane number, giving
					// ascending order: lanes 7, 2, 5 show as 2, 5, 7.
					return lhs.getLaneNumber() - rhs.getLaneNumber();
				}
			};
			
			// Sorting in the constructor means the list is ordered from its first draw.
			// ArrayAdapter.sort also notifies the list of the change.
			this.sort(comparator);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
			{
				convertView = this.inflater.inflate(android.R.layout.simple_list_item_2, null);
			}
			
			TextView laneName = (TextView)convertView.findViewById(android.R.id.text1);
			// simple_list_item_2 supplies two text views. text1 gets the lane label and text2 the
			// bowler count, for example "Lane 4" over "3 Bowlers".
			TextView laneScore = (TextView)convertView.findViewById(android.R.id.text2);

			Lane lane = this.getItem(position);
			
			laneName.setText("Lane " + lane.getLaneNumber());
			laneScore.setText(lane.getTotalPlayers() + " Bowlers");
			
			return convertView;
		}
		
	}
}
