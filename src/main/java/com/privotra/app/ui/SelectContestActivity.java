/*
 * Lets the user tick any number of live contests at one center and returns the ticked ones to the
 * caller. The list comes from a contests object passed in the intent when one is present.
 * Otherwise it comes from a server request for the center's contests, shown behind a progress
 * dialog. Either way, only the live contests are listed. Done puts the adapter's selection into
 * the result, and a failed request closes the screen with an error message.
 */
package com.privotra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.ABBowlerContests;
import com.privotra.app.core.models.ABContest;
import com.privotra.app.core.services.ActionBowlingServices;
import com.privotra.app.ui.adapter.MultiselectArrayAdapter;
import com.privotra.app.util.Callback;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectContestActivity extends BaseActivity {

    public static final String CENTER_KEY = "CENTER_KEY";
    public static final String CONTESTS_KEY = "CONTESTS_KEY";
    public static final String PASSED_CONTESTS_KEY = "PASSED_CONTESTS_KEY";

    private static final String TAG = SelectContestActivity.class.getSimpleName();

    public static final int RESULT_KEY = 1337;

    private Button doneButton;

    private ListView contestsView;

    private Integer centerId;

    private ContestAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contest);

        setProgressMessageId(R.string.progress_title_contests);
        // -1 is the fallback when the caller passes no center id, and it is sent to the server
        // unchanged.
        centerId = getIntent().getIntExtra(CENTER_KEY, -1);

        contestsView = (ListView) findViewById(R.id.activity_select_contest_list_view);
        doneButton = (Button) findViewById(R.id.activity_select_contest_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                Bundle extras = new Bundle();
                ArrayList<ABContest> contests = adapter.selection();
                // The selection is stored as an ABContest[] under CONTESTS_KEY, so the caller must
                // read it back as that array type.
                extras.putSerializable(CONTESTS_KEY, contests.toArray(new ABContest[contests.size()]));

                intent.putExtras(extras);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // A passed contests object skips both the request and the progress dialog.
        if (getIntent().hasExtra(PASSED_CONTESTS_KEY)
                && getIntent().getSerializableExtra(PASSED_CONTESTS_KEY) != null) {
            ABBowlerContests abBowlerContests = (ABBowlerContests) getIntent().getSerializableExtra(PASSED_CONTESTS_KEY);
            adapter = new ContestAdapter(abBowlerContests.getLive());
            contestsView.setAdapter(adapter);
        } else {
            showProgressDialog(true);
            getUserContests();
        }
    }

    private void getUserContests() {
        Callback<ABBowlerContests> c = new Callback<ABBowlerContests>() {
            @Override
            public void success(ABBowlerContests abBowlerContests, Response response) {
                adapter = new ContestAdapter(abBowlerContests.getLive());
                contestsView.setAdapter(adapter);
                showProgressDialog(false);
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                // Finishing without setResult leaves the caller with RESULT_CANCELED and no
                // contests.
                showProgressDialog(false);
                showErrorMessage("Something went wrong loading your contests");
                finish();
            }
        };
        ActionBowlingServices services = new ActionBowlingServices();
        services.getBowlerCenterContests(centerId, c);
    }

    /**
     * Multiselect is switched on in the constructor, so several rows can be ticked at once. The
     * ticked state is kept by position in the base adapter through set and isChecked, not in the
     * row views.
     */
    private class ContestAdapter extends MultiselectArrayAdapter<ABContest> {
        public ContestAdapter(ABContest[] contests) {
            super(SelectContestActivity.this, android.R.layout.simple_list_item_1, contests);
            setMultiselect(true);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so its text and box state are all set again below
            // on every bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_contest_row, null);
            }
            TextView contestName = (TextView) convertView.findViewById(R.id.listview_contest_row_title);
            TextView entries = (TextView) convertView.findViewById(R.id.listview_contest_row_entries);
            TextView prize = (TextView) convertView.findViewById(R.id.listview_contest_row_prize_pool);

            CheckBox box = (CheckBox) convertView.findViewById(R.id.listview_contest_row_select);
            // The listener is replaced on each bind so a recycled row reports its current
            // position, and the box's new checked state, so unticking deselects.
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    set(position, ((CheckBox) v).isChecked());
                }
            });

            ABContest contest = getItem(position);
            contestName.setText(contest.getName());
            entries.setText("Players: " + contest.getEntries());
            prize.setText("Prize Pool: $" + contest.getPrizeFund());

            // Setting the box from isChecked on each bind stops a recycled row from showing the
            // previous row's tick.
            box.setChecked(isChecked(position));
            box.setTag(position);
            return convertView;
        }

        @Override
        public void set(int position, boolean selected) {
            super.set(position, selected);
        }
    }
}
