/*
 * Shows a leaderboard of bowlers. It is global when no Center extra arrives and limited to that
 * center when one does. onCreate sets up the list and title, then loadLeaders shows a progress
 * dialog and asks BowlerServices for the matching leaders. The asynchronous callback closes the
 * dialog and either fills the list through a BowlerAdapter or shows the error message. Tapping a
 * row opens BowlerActivity for that bowler's user id.
 */
package com.privotra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.adapter.BowlerAdapter;
import com.privotra.app.util.Callback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeadersActivity extends BaseActivity {
    /**
     * Public so callers such as LeadersTypeFragment put the Center under the same key this
     * activity reads.
     */
    public static final String CENTER_KEY = "CENTER_KEY";
    private static final String LOGTAG = "LEADERS Activity";

    private Center center;

    // Layout elements
    private TextView screenTitle;
    private ListView leadersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_leaders);

        // Sets the title used by the progress dialog that loadLeaders shows.
        setProgressTitleId(R.string.progress_title_leaderboard);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before the click listener is attached, since leadersList is null until then.
        assignUIElements();

        // Handle list item being clicked.
        leadersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View view, final int position,
                                    final long id) {

                // Rows come from a BowlerAdapter built on a Bowler array, so each item casts to
                // Bowler.
                Bowler leader = (Bowler) adapter.getItemAtPosition(position);

                // Show the selected bowler.
                Intent intent = new Intent(LeadersActivity.this, BowlerActivity.class);
                intent.putExtra("BOWLER_ID_KEY", leader.getUserId());
                startActivity(intent);
            }
        });

        // A missing extra yields null, which selects the global leaderboard both for the title
        // here and for the request in loadLeaders.
        this.center = (Center) this.getIntent().getSerializableExtra(CENTER_KEY);

        if(this.center == null) {
            this.screenTitle.setText("Global Leaders");
        } else {
            this.screenTitle.setText("Center Leaders");
        }

        // Load the leaders.
        loadLeaders();
    }

    private void assignUIElements() {
        this.leadersList = (ListView) this.findViewById(R.id.activity_leaders_listview_leaders);
        this.screenTitle = (TextView) this.findViewById(R.id.activity_leaders_textview_title);
    }

    private void loadLeaders() {
        
        Callback<Bowler[]> callback = new Callback<Bowler[]>() {

            @Override
            public void success(Bowler[] bowlers, Response response) {
                // Both outcomes close the progress dialog first, so it never stays open after the
                // request completes.
                showProgressDialog(false);

                // Load the leaders into the list.
                leadersList.setAdapter(new BowlerAdapter(LeadersActivity.this, bowlers));
            }

            @Override
            public void failure(RetrofitError error, Response response, String message) {
                showProgressDialog(false);
                showErrorMessage(message);
            }
        };

        // Shown before the request starts, so either callback can close it.
        showProgressDialog(true);

        // Call to back-end services to retrieve the leaders.
        BowlerServices services = new BowlerServices();
        // The center id scopes the request; without a center, the global endpoint is called with
        // the same callback.
        if(this.center == null) {
            services.getGlobalLeaders(callback);
        } else {
            services.getCenterLeaders(center.getCenterId(), callback);
        }
    }
}
