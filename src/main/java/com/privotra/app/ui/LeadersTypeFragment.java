package com.privotra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotra.app.R;
import com.privotra.app.core.models.Center;

/**
 * Fragment used displayed to allow a user to select what type of leaders they want to view.
 * Either global (all centers) or center. A center list will be displayed to the
 * user followed by the leader board if they choose center.
 */
public class LeadersTypeFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOGTAG = "LeadersType Fragment";

    // UI elements
    private RelativeLayout globalLeaders;
    private RelativeLayout centerLeaders;

    /**
     * Method for constructing fragment instances of the LeadersTypeFragment.
     *
     * @return LeadersTypeFragment
     */
    public static LeadersTypeFragment newInstance() {

        LeadersTypeFragment fragment = new LeadersTypeFragment();

        return fragment;
    }

    public LeadersTypeFragment() {
        // Required empty public constructor for Android system.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_leaders_type, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Discover UI elements.
        assignUIElements(view);

        // Assign Click Handlers
        assignClickHandlers();
    }

    private void assignUIElements(View view) {
        this.globalLeaders = (RelativeLayout) view.findViewById(R.id.fragment_leader_type_global);
        this.centerLeaders = (RelativeLayout) view.findViewById(R.id.fragment_leader_type_center);
    }

    private void assignClickHandlers() {
        this.globalLeaders.setOnClickListener(this);
        this.centerLeaders.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == this.globalLeaders.getId()) {

            // If the user has selected global then open the leaderboard directly.
            Intent intent = new Intent(getActivity(), LeadersActivity.class);
            startActivity(intent);
        } else if (view.getId() == this.centerLeaders.getId()) {

            // If the user has selected center then let them pick a center first.
            Intent intent = new Intent(getActivity(), SelectCenterActivity.class);
            intent.putExtra("ROLLTECH_ONLY_KEY", true);
            intent.putExtra("SKIP_GPS_KEY", true);

            startActivityForResult(intent, SelectCenterActivity.RESULT_KEY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode,
                                    final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case SelectCenterActivity.RESULT_KEY:
                    Center center =
                            (Center) data.getSerializableExtra("CENTER_KEY");
                    if (center != null) {

                        Intent intent = new Intent(getActivity(), LeadersActivity.class);
                        intent.putExtra(LeadersActivity.CENTER_KEY, center);
                        startActivity(intent);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
