/*
 * Lets the user search bowlers by name and passes the chosen bowler, or a search error, to a host
 * Callback. Editing the field enables the button once it holds three or more characters. A click
 * reads the text, puts a loading fragment into R.id.results, hides the keyboard and asks
 * BowlerServices for matches. A successful reply is stored in matches and, if the fragment is
 * still resumed and visible, shown as a BowlerListFragment whose selections come back through
 * onBowlerListItemSelection. Set the host with setCallback; onDetach clears it, after which
 * selections and errors are dropped.
 */
package com.privotra.app.ui;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.privotra.app.R;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.list.BowlerListFragment;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchBowlersFragment extends Fragment implements BowlerListFragment.Callback
{
	private static final String TAG = SearchBowlersFragment.class.getSimpleName();

    private EditText input;
	private Button button;
    /**
     * Latest successful search result; stays null until the first search succeeds and is replaced
     * by each later one.
     */
    private Bowler[] matches = null;
    /**
     * Host receiver for selections and errors; every use is null-checked, so events arriving with
     * no host attached are ignored.
     */
    private Callback callback;

    public static SearchBowlersFragment newInstance(Bundle args) {
        SearchBowlersFragment fragment = new SearchBowlersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static SearchBowlersFragment newInstance() {
        SearchBowlersFragment fragment = new SearchBowlersFragment();
        return fragment;
    }

    /**
     * Swaps whatever fragment sits in container id for this one; commit() schedules the change
     * rather than running it at once.
     */
    public void show(FragmentManager fm, int id) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(id, this);
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_bowlers, container, false);
        assignUIElements(view);
        return view;
    }

    @Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.find_friends);
	}

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Returns this so it can be chained after newInstance().
     */
    public SearchBowlersFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private TextWatcher searchWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        // Runs after every edit, so "ab" leaves the button disabled and typing a third character,
        // as in "abc", enables it.
        @Override
        public void afterTextChanged(Editable s)
        {
            // disable the search button if there are not at least 3 chars to check
            button.setEnabled(s.length() > 2);
        }
    };

    private void assignUIElements(View view)
    {
        button = (Button) view.findViewById(R.id.button);
        button.setOnClickListener(clickListener);

        input = (EditText) view.findViewById(R.id.input_search);
        input.addTextChangedListener(searchWatcher);
    }

    private OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Stays null if the view has not been created yet, and a null is passed on to the
            // search unchanged.
            String searchText = null;
            if(input != null) {
                searchText = input.getText().toString();
            }
            // The loading fragment is shown before the request goes out, so any earlier result
            // list is replaced at once.
            retrieveMatches(searchText);

            // hide the soft keyboard since we are going to show the loading indicator
            if(getActivity() != null && getActivity().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    };

    private void showLoading()
    {
        // Uses the same container and fragment manager that loadBowlerList later replaces with the
        // result list.
        LoadingFragment.show(getFragmentManager(), R.id.results);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) // getChildFragmentManager() requires API 17
    private void loadBowlerList(Bowler[] bowlers)
    {
        // A null result, or one that arrives after the user left this screen (the fragment is
        // detached or its view no longer shown) or the app, commits nothing, so the loading
        // fragment stays in R.id.results.
        if(bowlers != null && isResumed() && isVisible()) {
            FragmentManager fm = getFragmentManager();
            // Falls back to the child manager only when the fragment has no fragment manager of
            // its own.
            if(fm == null) {
                fm = getChildFragmentManager();
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.results,
                    BowlerListFragment.newInstance().setBowlers(bowlers).setCallback(this));
            transaction.commit();
        }
    }

    private void retrieveMatches(String search)
    {
        showLoading();
        // This local variable shadows the callback field, so the inner class reaches the host
        // through SearchBowlersFragment.this.callback.
        com.privotra.app.util.Callback<Bowler[]> callback = new com.privotra.app.util.Callback<Bowler[]>()
        {
            @Override
            public void success(Bowler[] results, Response response)
            {
                matches = results;
                loadBowlerList(matches);
            }

            @Override
            public void failure(RetrofitError error, Response response, String body)
            {
                // On failure the loading fragment stays in R.id.results; only the error body is
                // passed to the host.
                if(SearchBowlersFragment.this.callback != null) {
                    SearchBowlersFragment.this.callback.onFriendsError(body);
                }
            }
        };

        // A new service object is made for each search, and nothing here cancels a request that is
        // still running.
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.searchBowlersByName(search, callback);
    }

    @Override
    public void onBowlerListItemSelection(Bowler bowler) {
        if(callback != null) {
            callback.onFriendSelected(bowler);
        }
    }

    public interface Callback {
        public void onFriendSelected(Bowler bowler);
        public void onFriendsError(String error);
    }
}
