/*
 * Hosts a find-friends screen with two toggle buttons, matches and search, and swaps the content
 * area between a list of possible challengers and a search fragment. A host supplies the bowler
 * and a Callback through the fluent setters; the bowler must be set before the first resume, since
 * each onResume shows a loading fragment and requests possible challengers for that bowler's user
 * id. A successful fetch stores the results and shows them only while the fragment is resumed.
 * Selections from the list or the search fragment, and their errors, are all relayed to the host
 * callback, which is dropped on detach.
 */
package com.privotra.app.ui;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.privotra.app.R;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.list.BowlerListFragment;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FindFriendsFragment extends Fragment implements BowlerListFragment.Callback,
        SearchBowlersFragment.Callback {

    /**
     * Which of the two toggle views is selected.
     */
    public enum State {MATCHES, SEARCH}

    private final static String TAG = FindFriendsFragment.class.getSimpleName();

    private Callback callback;
    private State activeState = State.MATCHES;
    private Bowler bowler;
    private Bowler[] matches;
    private LinearLayout togglePanel;
    /**
     * Maps each toggle button's view id to the button found in the inflated layout.
     */
    Map<Integer, ToggleButton> toggleButtons = new HashMap<Integer, ToggleButton>();
    /**
     * View ids of the two toggle buttons, looked up in assignUIElements.
     */
    int[] buttonIds = {R.id.matches, R.id.search};

    public static FindFriendsFragment newInstance(Bundle args) {
        FindFriendsFragment fragment = new FindFriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static FindFriendsFragment newInstance() {
        FindFriendsFragment fragment = new FindFriendsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_friends, container, false);
        assignUIElements(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the title and refetches, whatever the current state is.
        getActivity().setTitle(R.string.find_friends);

        refreshData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late network results cannot reach a detached host; every use checks it
        // for null.
        this.callback = null;
    }

    /**
     * Returns this so the setters can be chained after newInstance.
     */
    public FindFriendsFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public FindFriendsFragment setBowler(Bowler bowler) {
        this.bowler = bowler;
        return this;
    }

    public FindFriendsFragment setActiveState(State state) {
        this.activeState = state;
        return this;
    }

    public FindFriendsFragment setMatches(Bowler[] matches) {
        this.matches = matches;
        return this;
    }

    private void assignUIElements(View view) {
        if (toggleButtons == null) {
            toggleButtons = new HashMap<Integer, ToggleButton>();
        }
        for (int id : buttonIds) {
            ToggleButton button = (ToggleButton) view.findViewById(id);
            // A button id that is not in the layout is skipped rather than stored as null.
            if (button != null) {
                toggleButtons.put(id, button);
                button.setOnClickListener(toggleListener);
            }
        }

        togglePanel = (LinearLayout) view.findViewById(R.id.toggle_panel);
    }

    protected void refreshData() {
        showLoading();
        retrieveChallengers();
    }

    private void showLoading() {
        LoadingFragment.show(getFragmentManager(), R.id.content);
    }
    private void showMatches() {
        // Builds a fresh list fragment from the stored matches and passes itself as that list's
        // selection callback.
        BowlerListFragment.newInstance().setBowlers(this.matches).setCallback(this).show(getFragmentManager(), R.id.content);
    }

    private void showSearch() {
        // Replaces the content with a new search fragment; no network request is made.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content, SearchBowlersFragment.newInstance().setCallback(this));
        ft.commit();
    }

    /**
     * getChildFragmentManager needs API level 17, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void loadBowlerList(Bowler[] bowlers) {
        // Does nothing when there are no bowlers or the fragment is not attached.
        if (bowlers != null && isAdded()) {
            FragmentManager fm = getFragmentManager();
            if (fm == null) {
                fm = getChildFragmentManager();
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.content, BowlerListFragment.newInstance().setBowlers(bowlers).setCallback(this));
            transaction.commit();
        }
    }

    private void retrieveChallengers() {
        // Fully qualified because this class's own Callback interface would otherwise shadow the
        // util type.
        com.privotra.app.util.Callback<Bowler[]> arrayCallback = new com.privotra.app.util.Callback<Bowler[]>() {
            @Override
            public void success(Bowler[] matches, Response response) {
                setMatches(matches);
                // Matches that arrive after the user left this screen or the app are kept but not
                // shown; onResume loads them again on return.
                if (isResumed()) {
                    showMatches();
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                // Failures reach the host only if it is still attached; otherwise they are
                // dropped.
                if (callback != null) {
                    callback.onFriendsError(body);
                }
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        // Throws NullPointerException if setBowler was not called before the first resume.
        bowlerServices.getPossibleChallengers(bowler.getUserId(), 0, 25, arrayCallback);
    }

    /**
     * A tap in the matches list goes straight to the host.
     */
    @Override
    public void onBowlerListItemSelection(Bowler bowler) {
        if (callback != null) {
            callback.onFriendSelected(bowler);
        }
    }

    /**
     * Implemented by the host to receive the friend picked on either tab and any error message.
     */
    public interface Callback {
        public void onFriendsError(String errorMessage);
        public void onFriendSelected(Bowler bowler);
    }

    /**
     * Relays the search fragment's callbacks to the host, in the same way as the matches list.
     */
    @Override
    public void onFriendsError(String errorMessage) {
        if (callback != null) {
            callback.onFriendsError(errorMessage);
        }
    }

    @Override
    public void onFriendSelected(Bowler bowler) {
        if (callback != null) {
            callback.onFriendSelected(bowler);
        }
    }

    /**
     * Works like a radio group: every button is unchecked and then the tapped one is checked
     * again. This keeps the tapped button checked even when the click just toggled it off. Matches
     * refetches through the loading fragment, while search swaps the content at once.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ToggleButton target = (ToggleButton) v;
            for (ToggleButton button : toggleButtons.values()) {
                button.setChecked(false);
            }
            target.setChecked(true);

            switch (target.getId()) {
                case R.id.matches:
                    setActiveState(State.MATCHES);
                    refreshData();
                    break;
                case R.id.search:
                    setActiveState(State.SEARCH);
                    showSearch();
                    break;
            }
        }
    };

}
