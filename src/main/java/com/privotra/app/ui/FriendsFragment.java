/*
 * Shows either the followers or the following list of the bowler passed in the arguments, swapping
 * a loading view and then a BowlerListFragment into R.id.content. Two toggle buttons act as a
 * radio pair that picks the list. Each list is fetched through BowlerServices, kept in a field,
 * and cleared on every resume so that it is fetched again. A result that arrives after the user
 * has switched lists is still stored, but it is shown only if its toggle is still checked. Errors
 * and item selections go to the host through Callback, which is set with setCallback and dropped
 * on detach.
 */
package com.privotra.app.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.list.BowlerListFragment;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendsFragment extends Fragment implements BowlerListFragment.Callback {

    private static final String TAG = FriendsFragment.class.getSimpleName();
    /**
     * Argument keys that both factory methods and onCreate use to pass the bowler and the starting
     * list.
     */
    public static final String PARAM_BOWLER = TAG+".BOWLER";
    public static final String PARAM_FOLLOWING = TAG+".FOLLOWING_KEY";

    private Callback callback;
    private Bowler[] followers = null;
    private Bowler[] following = null;
    /**
     * True when the followers list should start selected, which is the inverse of the
     * PARAM_FOLLOWING argument.
     */
    private boolean isFollowers;
    /**
     * Maps each id in buttonIds to its inflated ToggleButton and is filled by assignUIElements.
     */
    Map<Integer, ToggleButton> toggleButtons = new HashMap<Integer, ToggleButton>();
    int[] buttonIds = { R.id.toggle_followers, R.id.toggle_following };
    private Bowler bowler;
    private boolean isCurrentUser = false;

    public FriendsFragment() {
        // Required empty public constructor
    }

    /**
     * Passing following as true opens on the following list, and false opens on the followers
     * list.
     */
    public static FriendsFragment newInstance(Bowler bowler, boolean following) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_BOWLER, bowler);
        args.putBoolean(PARAM_FOLLOWING, following);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The bundle is expected to carry PARAM_BOWLER and PARAM_FOLLOWING, the same keys the other
     * factory writes.
     */
    public static FriendsFragment newInstance(Bundle args) {
        FriendsFragment fragment = new FriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        bowler = (Bowler)args.getSerializable(PARAM_BOWLER);
        // The error reaches the host only if setCallback ran before onCreate. Setup then carries
        // on with a null bowler, and later fetches skip the network.
        if(bowler==null && callback!=null) {
            callback.onFriendsError("Bowler not defined");
        }
        if(bowler!=null) {
            // Marks whether the shown bowler is the signed-in user by comparing user ids with the
            // session's bowler.
            isCurrentUser = RolltechApplication.getSessionManager().loadBowler().getUserId()==bowler.getUserId();
        }
        // Reads the flag as a Serializable and unboxes it, so true for PARAM_FOLLOWING makes
        // isFollowers false.
        isFollowers = !((Boolean)args.getSerializable(PARAM_FOLLOWING));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friends, container, false);
        assignUIElements(v);
        // Only the following case changes the toggles, while the followers case keeps them as
        // inflated.
        if(!isFollowers) {
            toggleButtons.get(R.id.toggle_following).setChecked(true);
            toggleButtons.get(R.id.toggle_followers).setChecked(false);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing both caches makes each resume fetch fresh data instead of showing a stale list.
        followers = null;
        following = null;
        // The checked toggle picks the list; coming back, it is the one the user last chose.
        if(toggleButtons.get(R.id.toggle_followers).isChecked()) {
            retrieveFollowersList();
        } else {
            retrieveFollowingList();
        }
        getActivity().setTitle(R.string.friends);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here lets late network callbacks, which check for null, avoid calling
        // into a detached host.
        callback = null;
    }

    /**
     * Returns this so a caller can chain it straight after newInstance.
     */
    public FriendsFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private void assignUIElements(View view) {
        if(toggleButtons==null) {
            toggleButtons = new HashMap<Integer, ToggleButton>();
        }
        for(int id : buttonIds) {
            ToggleButton button = (ToggleButton)view.findViewById(id);
            // Ids missing from the layout are skipped, so they get no map entry and no listener.
            if(button!=null) {
                toggleButtons.put(id, button);
                button.setOnClickListener(toggleListener);
            }
        }
    }

    /**
     * Toggle button listener. When selected will Retrieve the corresponding bowler list and redraw
     * the content window.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ToggleButton toggleButton = (ToggleButton)v;
            // All buttons are unchecked and then the tapped one is checked, so exactly one stays
            // checked, even after a tap on the button that was already on.
            for(ToggleButton button : toggleButtons.values()) {
                button.setChecked(false);
            }
            toggleButton.setChecked(true);
            if(toggleButtons.get(R.id.toggle_followers).isChecked()) {
                retrieveFollowersList();
            } else {
                retrieveFollowingList();
            }
        }

    };

    /**
     * Puts the loading view into the content area while a request is in flight.
     */
    private void showLoading() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content, LoadingFragment.newInstance());
        transaction.commit();
    }

    private void loadBowlerList(Bowler[] bowlers) {
        // A null result, a fragment no longer attached to a FragmentManager, or a host whose state
        // is already saved leaves the current content (possibly the loading view) in place.
        if(bowlers!=null && getFragmentManager()!=null) {
            try {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The list fragment reports taps back through onBowlerListItemSelection on this
                // fragment.
                transaction.replace(R.id.content, BowlerListFragment.newInstance().setBowlers(bowlers).setCallback(this));
                transaction.commit();
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.e(TAG, "Not visible and trying to access UI components!");
            }
        }
    }

    private void retrieveFollowersList() {
        // A cached list from this resume is shown at once, with no loading view and no request.
        if(followers!=null) {
            loadBowlerList(followers);
        } else if(bowler!=null) {
            showLoading();
            com.privotra.app.util.Callback<Bowler[]> followersCallback = new com.privotra.app.util.Callback<Bowler[]>() {
                @Override
                public void success(Bowler[] results, Response response) {
                    // The result is cached whatever the toggle state. The check stops a late
                    // followers reply from replacing the following list if the user switched while
                    // it loaded.
                    followers = results;
                    if(toggleButtons.get(R.id.toggle_followers).isChecked()) {
                        loadBowlerList(followers);
                    }
                }

                @Override
                public void failure(RetrofitError error, Response response, String errorMessage) {
                    // A failure leaves the loading view in place and passes the service's message
                    // to the host if one is attached.
                    if(callback!=null) {
                        callback.onFriendsError(errorMessage);
                    }
                }
            };
            BowlerServices bowlerServices = new BowlerServices();
            bowlerServices.getFollowers(bowler.getUserId(), 0, 2000, followersCallback);
        }
    }

    private void retrieveFollowingList() {
        if(following!=null) {
            loadBowlerList(following);
        } else if(bowler!=null) {
            showLoading();
            com.privotra.app.util.Callback<Bowler[]> followingCallback = new com.privotra.app.util.Callback<Bowler[]>() {
                @Override
                public void success(Bowler[] results, Response response) {
                    // Same caching rule as the followers reply: stored always, shown only while
                    // the following toggle stays checked.
                    following = results;
                    if(toggleButtons.get(R.id.toggle_following).isChecked()) {
                        loadBowlerList(following);
                    }
                }

                @Override
                public void failure(RetrofitError error, Response response, String errorMessage) {
                    // Like the followers failure, this only notifies an attached host and leaves
                    // the loading view showing.
                    if(callback!=null) {
                        callback.onFriendsError(errorMessage);
                    }
                }
            };
            BowlerServices bowlerServices = new BowlerServices();
            bowlerServices.getFollowing(bowler.getUserId(), 0, 2000, followingCallback);
        }
    }

    /**
     * Interface to notify the host when a friend is selected or an error occurs.
     */
    public interface Callback {

        /**
         * Notifies when a bowler is selected from the list.
         * @param bowler The selected bowler.
         */
        void onFriendSelected(Bowler bowler);

        /**
         * Notifies an error occurred and passes the details.
         * @param message The error message.
         */
        void onFriendsError(String message);
    }

    @Override
    public void onBowlerListItemSelection(Bowler bowler) {
        if(callback!=null) {
            callback.onFriendSelected(bowler);
        }
    }
}
