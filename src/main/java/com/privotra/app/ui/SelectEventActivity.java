/*
 * Lets the user pick an event from a list and hands the choice back to the calling screen.
 * onCreate wires the list click handler, then reads an optional center id from the launching
 * intent and requests either that center's events or the upcoming events. Both requests report
 * into the one shared callback, which hides the progress dialog and fills the list through
 * EventAdapter. Tapping a row puts the chosen Event in the result intent under EVENT_KEY and
 * finishes with RESULT_OK.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.privotra.app.core.models.Event;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.core.services.EventServices;
import com.privotra.app.util.Callback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectEventActivity extends BaseActivity {

	private static final String LOGTAG = "Select Event Activity";
	
	public static final String CENTER_ID_KEY = "CENTER_ID_KEY";
	public static final String EVENT_KEY = "EVENT_KEY";
	
	public static final int RESULT_KEY = 12379;
	
	// UI
	private ListView eventsList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_event);
		
		this.setProgressTitleId(R.string.progress_title_events);
		
		this.assignUIElements();
		
		// Keeps the display awake for as long as this window is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.eventsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast relies on the list's adapter holding Event items, which it does once
				// the callback has installed an EventAdapter.
				Event event = (Event)parent.getItemAtPosition(position);
				
				Intent intent = new Intent();
				
				intent.putExtra(EVENT_KEY, event);
							
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		// -1 is what comes back when the extra is absent. An intent carrying CENTER_ID_KEY = 5
		// loads center 5's events, while one with no such extra falls through to the upcoming
		// events.
		int centerId = this.getIntent().getIntExtra(CENTER_ID_KEY, -1);
		
		if(centerId != -1)
		{
			this.retrieveCenterEvents(centerId);
		}
		else
		{
			this.retrieveUpcomingEvents();
		}
	}
	
	/**************************************************************
	 * 
	 * Assigns the UI Elements to member variables
	 *
	 **************************************************************/
	private void assignUIElements() {
		this.eventsList = (ListView)this.findViewById(R.id.activity_selectevent_listview_events);
	}

	/**************************************************************
	 * 
	 * Loads the events for the center
	 *
	 **************************************************************/
	private void retrieveCenterEvents(int centerId) {
		CenterServices centerServices = new CenterServices();
		
		// The dialog stays up until the shared callback reports success or failure.
		this.showProgressDialog(true);
		
		// this.callback is set by its field initialiser when the activity is constructed, so it
		// already exists here even though it is declared further down the class.
		centerServices.getEvents(centerId, this.callback);
	}
	
	/**************************************************************
	 * 
	 * Loads the upcoming events
	 *
	 **************************************************************/
	private void retrieveUpcomingEvents() {
		EventServices eventServices = new EventServices();
		
		this.showProgressDialog(true);
		
		eventServices.getUpcomingEvents(this.callback);
	}
	
	/**************************************************************
	 * 
	 * Shared callback for the center and upcoming event requests
	 * 
	 **************************************************************/
	private Callback<Event[]> callback = new Callback<Event[]>() {
		
		@Override
		public void success(Event[] events, Response response) {
			showProgressDialog(false);
			
			// Each successful load replaces the list's adapter with a fresh one wrapping the
			// returned array.
			eventsList.setAdapter(new EventAdapter(events));
		}
		
		@Override
		public void failure(RetrofitError error, Response response, String body) {
			showProgressDialog(false);
			// The message shown is the response body handed to the callback, passed through
			// without change.
			showErrorMessage(body);
		}
	};
	
	
	/**************************************************************
	 * 
	 * EventAdapter
	 *
	 **************************************************************/
	private class EventAdapter extends ArrayAdapter<Event> {

		private final LayoutInflater inflater;
		
		public EventAdapter(Event[] events) {
			// The layout id given to the superclass is the same built-in one-line row that getView
			// inflates itself.
			super(SelectEventActivity.this, android.R.layout.simple_list_item_1, events);
			
			this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is. Only a missing row is inflated, and it is not
			// attached to the parent at inflation.
			if(convertView == null)
			{
				convertView = this.inflater.inflate(android.R.layout.simple_list_item_1, null);
			}
			
			TextView eventName = (TextView)convertView.findViewById(android.R.id.text1);

			Event event = this.getItem(position);
			
			// Overriding getView shows the event name instead of ArrayAdapter's default toString
			// text.
			eventName.setText(event.getEventName());
			
			return convertView;
		}
		
	}
}
