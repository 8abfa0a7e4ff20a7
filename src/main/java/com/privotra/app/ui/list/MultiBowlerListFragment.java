/*
 * Lets the user pick several bowlers from a list, with an optional toolbar of cancel, select-all
 * and done buttons held in a ToolbarFragment. Tapping a row toggles that bowler in the selection
 * list and marks the row through the adapter. Select-all fills the selection from the bowler
 * array, and done hands the selection to the Callback as an array. setBowlers and
 * enableMultiselect are read when the adapter is built, and enableSelectAll when the toolbar is
 * built, so they should be set before the fragment attaches.
 */
package com.privotra.app.ui.list;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.privotra.app.R;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.ui.adapter.BowlerAdapter;
import com.privotra.app.ui.adapter.MultiselectArrayAdapter;
import com.privotra.app.ui.control.ToolbarFragment;

import java.util.ArrayList;
import java.util.Collections;

public class MultiBowlerListFragment extends ListFragment implements ToolbarFragment.Callback {
    public static final String TAG = MultiBowlerListFragment.class.getSimpleName();
    private Callback callback;
    private Bowler[] bowlers;
    /**
     * Created on first use, so null means nothing has been toggled or selected yet; entries keep
     * the order in which they were added.
     */
    private ArrayList<Bowler> selection;
    private FrameLayout toolbarFrame;
    private ToolbarFragment toolbar;
    private boolean multiSelect = false;
    private boolean selectAll = false;

    public static MultiBowlerListFragment newInstance() {
        MultiBowlerListFragment fragment = new MultiBowlerListFragment();
        fragment.setArguments(Bundle.EMPTY);
        return fragment;
    }

    public static MultiBowlerListFragment newInstance(Bundle args) {
        MultiBowlerListFragment fragment = new MultiBowlerListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void show(FragmentManager fm, int id) {
        // Create the transaction
        FragmentTransaction ft = fm.beginTransaction();

        // Replace whatever is in the container view with this fragment
        ft.replace(id, this);

        // Commit the transaction
        ft.commit();
    }

    public MultiBowlerListFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The multiselect flag is copied into the adapter only when it is built; later calls to
        // enableMultiselect do not change an existing adapter.
        BowlerAdapter adapter = new BowlerAdapter(getActivity(), bowlers);
        adapter.setMultiselect(multiSelect);
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Blocking focus on row children keeps focusable widgets inside rows from taking clicks,
        // so taps reach onListItemClick.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.multiselect_list_fragment, container, false);
        toolbarFrame = (FrameLayout) v.findViewById(R.id.toolbar);
        // The toolbar is hidden unless multiselect was enabled before the view was created.
        if (!multiSelect && toolbarFrame != null)
            v.findViewById(R.id.toolbar).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The config picks the toolbar variant with a select-all button when selectAll is set, and
        // this fragment receives its button events.
        toolbar = ToolbarFragment.show(getFragmentManager(), R.id.toolbar, selectAll ? ToolbarFragment.CONFIG.MULTISELECTALL : ToolbarFragment.CONFIG.MULTISELECT).setCallback(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BowlerAdapter adapter = new BowlerAdapter(activity, bowlers);
        adapter.setMultiselect(multiSelect);
        setListAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bowler bowler = (Bowler) getListAdapter().getItem(position);
        BowlerAdapter adapter = (BowlerAdapter) getListAdapter();
        if (bowler != null) {
            Log.d(TAG, "Item clicked");
            toggleBowler(bowler);
            // The row's mark follows the selection after toggling, e.g. tapping the same bowler
            // twice selects it and then deselects it.
            adapter.set(position, selection.contains(bowler));
        } else
            Log.d(TAG, "Nothing clicked");
    }

    /**
     * Membership is tested with contains, i.e. with Bowler.equals, so an equal bowler counts as
     * the same entry.
     */
    public MultiBowlerListFragment toggleBowler(Bowler bowler) {
        if (selection == null)
            selection = new ArrayList<>();
        if (selection.contains(bowler))
            selection.remove(bowler);
        else
            selection.add(bowler);
        return this;
    }

    public MultiBowlerListFragment setBowlers(Bowler[] bowlers) {
        this.bowlers = bowlers;
        return this;
    }

    /**
     * Only shows or hides the toolbar frame; the adapter's multiselect mode is fixed when the
     * adapter is built.
     */
    public MultiBowlerListFragment enableMultiselect(boolean state) {
        multiSelect = state;
        if (toolbarFrame != null)
            toolbarFrame.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Turning select-all on or off also turns multiselect on or off.
     */
    public MultiBowlerListFragment enableSelectAll(boolean state) {
        selectAll = state;
        enableMultiselect(state);
        return this;
    }

    @Override
    public void onToolbarClick(ToolbarFragment.BUTTON target) {
        switch (target) {
            case CANCEL:
                cancel();
                break;
            case SELECT_ALL:
                selectAll();
                break;
            case DONE:
                returnSelection();
                break;
            default:
                break;
        }
    }

    /**
     * A long click performs the same action as a normal click on each button.
     */
    @Override
    public void onToolbarLongClick(ToolbarFragment.BUTTON target) {
        switch (target) {
            case CANCEL:
                cancel();
                break;
            case SELECT_ALL:
                selectAll();
                break;
            case DONE:
                returnSelection();
                break;
            default:
                break;
        }
    }

    private void cancel() {
        // Cancel works in two stages: with three bowlers selected, the first cancel clears the
        // selection and the row marks, and a second cancel reports to the callback.
        if (selection != null && selection.size() > 0) {
            selection.clear();
            ((MultiselectArrayAdapter) getListAdapter()).setAll(false);
        } else if (callback != null)
            callback.onMultiBowlerListCancel();

    }

    /**
     * Passes null when nothing was ever selected, and an empty array once a selection existed but
     * was cleared.
     */
    private void returnSelection() {
        if (callback != null) {
            Bowler[] bowlers = null;
            if (selection != null)
                bowlers = selection.toArray(new Bowler[selection.size()]);
            callback.onMultiBowlerListItemSelection(bowlers);
        }
    }

    /**
     * Replaces the current selection with every bowler in array order and marks all rows as
     * selected.
     */
    private void selectAll() {
        if (selection == null)
            selection = new ArrayList<>();

        selection.clear();
        if (bowlers != null)
            Collections.addAll(selection, bowlers);

        ((MultiselectArrayAdapter) getListAdapter()).setAll(true);
    }

    /**
     * Implemented by the host to receive the chosen bowlers or a cancel.
     */
    public interface Callback {
        void onMultiBowlerListItemSelection(Bowler[] selection);

        void onMultiBowlerListCancel();

        void onMultiBowlerListSelectAll();
    }
}
