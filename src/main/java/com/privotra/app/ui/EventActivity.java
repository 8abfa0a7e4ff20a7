/*
 * Shows one event passed in the starting Intent: its name, description, start date, the centers
 * taking part, and a leaderboard of standings. Name, description and date come straight from the
 * Event object, while the centers and standings are fetched by two separate EventServices requests
 * started one after the other in onCreate. Each request shows the progress dialog before it starts
 * and hides it in its callback, whether it succeeds or fails. Tapping a leaderboard row opens
 * BowlerActivity for that standing's user id.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Event;
import com.privotra.app.core.models.Standing;
import com.privotra.app.core.services.EventServices;
import com.privotra.app.util.Callback;

import java.text.SimpleDateFormat;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventActivity extends BaseActivity {
    private final static String LOGTAG = "Event Activity";

    public static final String EVENT_KEY = "EVENT_KEY";

    private ListView leadersList;
    private TextView eventName;
    private TextView eventDate;
    private TextView eventCenters;
    private TextView eventDescription;

    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        // Keeps the screen awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        assignUIElements();

        leadersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items are Standing objects because the list's adapter is a LeaderAdapter built
                // from the standings array.
                Standing standing = (Standing) adapterView.getItemAtPosition(position);
                loadBowlerActivity(standing.getUserId());
            }
        });

        event = (Event) getIntent().getSerializableExtra(EVENT_KEY);
        // Without an event there is nothing to load, so the activity finishes instead of making
        // requests.
        if (event != null) {
            displayEventInfo();
            loadEventCenters();
            loadEventLeaders();
        } else {
            Log.e(LOGTAG, "No event found.");
            finish();
        }
    }

    private void assignUIElements() {
        leadersList = (ListView) findViewById(R.id.activity_event_listview_leaders);
        eventName = (TextView) findViewById(R.id.activity_event_textview_name);
        eventDate = (TextView) findViewById(R.id.activity_event_textview_date);
        eventCenters = (TextView) findViewById(R.id.activity_event_textview_centers);
        eventDescription = (TextView) findViewById(R.id.activity_event_textview_description);
    }

    private void displayEventInfo() {
        eventName.setText(event.getEventName());
        eventDescription.setText(event.getEventLongDescription());
        // Day, abbreviated month name in the default locale, and four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        eventDate.setText(sdf.format(event.getStartTime()));
    }

    private void loadEventCenters() {
        Callback<Center[]> callback = new Callback<Center[]>() {
            @Override
            public void success(Center[] centers, Response response) {
                showProgressDialog(false);

                // The delimiter is empty for the first name and ", " after it, so two centers A
                // and B give "A, B"; an empty array leaves the text empty.
                StringBuilder centerNames = new StringBuilder();
                String delimeter = "";
                for (Center center : centers) {
                    centerNames.append(delimeter).append(center.getName());
                    delimeter = ", ";
                }
                eventCenters.setText(centerNames.toString());
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                showProgressDialog(false);
                // The raw error body from the service is shown to the user as is.
                showErrorMessage(body);
            }
        };

        showProgressDialog(true);
        EventServices eventServices = new EventServices();
        eventServices.getEventCenters(event.getId(), callback);
    }

    private void loadEventLeaders() {
        Callback<Standing[]> callback = new Callback<Standing[]>() {
            @Override
            public void success(Standing[] standings, Response response) {
                showProgressDialog(false);
                leadersList.setAdapter(new LeaderAdapter(standings));
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                showProgressDialog(false);
                showErrorMessage(body);
            }
        };

        showProgressDialog(true);
        EventServices eventServices = new EventServices();
        eventServices.getEventStandings(event.getId(), callback);
    }

    private void loadBowlerActivity(int bowlerId) {
        Intent intent = new Intent(this, BowlerActivity.class);
        // The bowler's user id is passed under a string literal rather than a shared constant.
        intent.putExtra("BOWLER_ID_KEY", bowlerId);
        startActivity(intent);
    }

    /**
     * Renders each Standing as a row with the full name and the score, reusing recycled row views.
     */
    private class LeaderAdapter extends ArrayAdapter<Standing> {
        private final LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public LeaderAdapter(Standing[] standings) {
            super(EventActivity.this, R.layout.listview_standing_row, standings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only a new row is inflated, with no parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_standing_row, null);
            }

            TextView name = (TextView) convertView.findViewById(R.id.listview_standing_row_textview_name);
            TextView score = (TextView) convertView.findViewById(R.id.listview_standing_row_textview_score);
            Standing standing = getItem(position);

            // The first and last name are joined with one space.
            name.setText(String.format("%s %s", standing.getFirstName(), standing.getLastName()));
            score.setText(String.valueOf(standing.getScore()));

            return convertView;
        }
    }
}
