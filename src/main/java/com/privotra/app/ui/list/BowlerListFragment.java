/*
 * Lists bowlers and reports a tapped bowler to the registered Callback. The array given to
 * setBowlers is wrapped in a new BowlerAdapter when the fragment attaches and again when it is
 * created; a null array becomes an empty list. show swaps the fragment into a container view.
 * setBowlers affects only adapters built afterwards, so it must be called before the fragment is
 * attached.
 */
package com.privotra.app.ui.list;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.privotra.app.core.models.Bowler;
import com.privotra.app.ui.adapter.BowlerAdapter;

public class BowlerListFragment extends ListFragment {
    public static final String TAG = BowlerListFragment.class.getSimpleName();
    private Callback callback;
    private Bowler[] bowlers;

    public static BowlerListFragment newInstance() {
        BowlerListFragment fragment = new BowlerListFragment();
        fragment.setArguments(Bundle.EMPTY);
        return fragment;
    }

    public static BowlerListFragment newInstance(Bundle args) {
        BowlerListFragment fragment = new BowlerListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * replace removes whatever fragment currently sits in the container with this id; commit
     * schedules the change rather than running it immediately.
     */
    public void show(FragmentManager fm, int id) {
        // Create the transaction
        FragmentTransaction ft = fm.beginTransaction();

        // Replace whatever is in the container view with this fragment
        ft.replace(id, this);

        // Commit the transaction
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilt here as well as in onAttach, so the adapter reflects the current bowlers array.
        BowlerAdapter adapter = new BowlerAdapter(getActivity(), bowlers == null ? new Bowler[0] : bowlers);
        setListAdapter(adapter);
    }

    public BowlerListFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BowlerAdapter adapter = new BowlerAdapter(activity, bowlers == null ? new Bowler[0] : bowlers);
        setListAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback stops item taps from reaching a host that is no longer attached.
        callback = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Bowler bowler = (Bowler) getListAdapter().getItem(position);
        // Taps are ignored when there is no callback or the adapter returns no bowler for that
        // row.
        if (callback != null && bowler != null)
            callback.onBowlerListItemSelection(bowler);
    }

    public BowlerListFragment setBowlers(Bowler[] bowlers) {
        this.bowlers = bowlers;
        return this;
    }

    public interface Callback {
        void onBowlerListItemSelection(Bowler bowler);
    }
}
