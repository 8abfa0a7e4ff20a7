/*
 * Acts as a hub with three tappable panels: scores, leaders and events. Each tap records an
 * analytics event before navigating. Events and scores open a picker activity for a result, and
 * onActivityResult continues to EventActivity or SelectLaneActivity with the chosen item. Leaders
 * instead stacks a LeadersTypeFragment over this one. The bowler comes from the fragment arguments
 * set by newInstance.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotra.app.R;
import com.privotra.app.constants.Analytics;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Event;
import com.privotra.app.util.RolltechAnalytics;

public class LiveFragment
        extends BaseFragment
        implements View.OnClickListener {

    private static final String LOGTAG = "Live Fragment";

    /**
     * Shared by newInstance and onCreate, so both write and read the same argument.
     */
    public static final String BOWLER_KEY = "BOWLER_KEY";
    private Bowler bowler = null;
    /**
     * Holds the most recent center returned by the center picker.
     */
    private Center lastCenter;

    RelativeLayout scoresPanel;

    RelativeLayout leadersPanel;

    RelativeLayout eventsPanel;

    /**
     * Method for constructing fragment instances with the bowler passed as an argument.
     *
     * @return LiveFragment
     */
    public static LiveFragment newInstance(Bowler bowler) {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        // Stored in the arguments Bundle, which the system keeps when it recreates the fragment.
        // This requires Bowler to be Serializable.
        args.putSerializable(BOWLER_KEY, bowler);
        fragment.setArguments(args);

        return fragment;
    }

    public LiveFragment() {
        // Required empty public constructor for Android system.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built through the plain constructor rather than
        // newInstance, leaving bowler null.
        if (getArguments() != null) {
            this.bowler = (Bowler) getArguments().getSerializable(BOWLER_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Discover UI elements.
        assignUIElements(view);

        // Assign Click Listeners
        assignClickListeners();
    }

    /**
     * The three ids must exist in fragment_live. This has to run before assignClickListeners,
     * which dereferences these fields.
     */
    private void assignUIElements(View view) {
        this.scoresPanel = (RelativeLayout) view.findViewById(R.id.fragment_live_scores_panel);
        this.leadersPanel = (RelativeLayout) view.findViewById(R.id.fragment_live_leaders_panel);
        this.eventsPanel = (RelativeLayout) view.findViewById(R.id.fragment_live_events_panel);
    }

    private void assignClickListeners() {

        this.scoresPanel.setOnClickListener(this);
        this.leadersPanel.setOnClickListener(this);
        this.eventsPanel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        int selectedId = view.getId();

        // Matches the tapped view by id. The analytics event is recorded before navigation for
        // each panel.
        if (selectedId == this.eventsPanel.getId()) {
            RolltechAnalytics.trackEvent(this.getActivity(), Analytics.Event.LIVE_EVENTS);
            onEventsClicked();
        } else if (selectedId == this.leadersPanel.getId()) {
            RolltechAnalytics.trackEvent(this.getActivity(), Analytics.Event.LIVE_LEADERBOARDS);
            onLeadersClicked();
        } else if (selectedId == this.scoresPanel.getId()) {
            RolltechAnalytics.trackEvent(this.getActivity(), Analytics.Event.LIVE_SCORES);
            onScoreClicked();
        }
    }

    /**
     * If the user selects events, get a list of all events to show. Then send the user to the
     * event detail screen.
     */
    private void onEventsClicked() {

        Intent intent = new Intent(getActivity(), SelectEventActivity.class);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // under SelectEventActivity.RESULT_KEY.
        startActivityForResult(intent, SelectEventActivity.RESULT_KEY);
    }

    /**
     * If the user selects leaders, allow the user to select the type they want. Send
     * details to the leader type fragment - see fragment for further details.
     */
    private void onLeadersClicked() {

        FragmentManager fragmentManager = this.getFragmentManager();
        // add rather than replace leaves this fragment underneath. addToBackStack makes Back pop
        // the leaders-type fragment and return here.
        fragmentManager.beginTransaction()
                .add(R.id.content_frame, LeadersTypeFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    /**
     * If the user selects scores, let the user select a center and then a lane there.
     */
    private void onScoreClicked() {

        Intent intent = new Intent(getActivity(), SelectCenterActivity.class);
        // Asks the picker for flagged centers only. Unlike the leaders flow, this does not pass
        // SKIP_GPS_KEY.
        intent.putExtra("ROLLTECH_ONLY_KEY", true);
        startActivityForResult(intent, SelectCenterActivity.RESULT_KEY);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // The two RESULT_KEY constants are case labels here, so they must be distinct for this
            // switch to compile. Cancelled or failed results are ignored.
            switch (requestCode) {
                case SelectEventActivity.RESULT_KEY:
                    Event event =
                            (Event) data.getSerializableExtra("EVENT_KEY");
                    // A missing extra leaves nothing to show, so no activity is started.
                    if (event != null) {
                        Intent intent = new Intent(getActivity(), EventActivity.class);
                        intent.putExtra("EVENT_KEY", event);
                        startActivity(intent);
                    }
                    break;
                case SelectCenterActivity.RESULT_KEY:
                    lastCenter =
                            (Center) data.getSerializableExtra("CENTER_KEY");
                    if (lastCenter != null) {

                        // Started without a result; this flow ends here once a lane activity is
                        // open for the chosen center.
                        Intent intent = new Intent(getActivity(), SelectLaneActivity.class);
                        intent.putExtra("CENTER_KEY", lastCenter);

                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
