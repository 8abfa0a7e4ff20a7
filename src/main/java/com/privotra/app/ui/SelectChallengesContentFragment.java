/*
 * Shows one list of challenge items in a RecyclerView and lets its owner replace that list through
 * addContent overloads, one per item type.
 */
package com.privotra.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privotra.app.R;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.ChallengeResult;
import com.privotra.app.ui.adapter.ChallengesAdapter;

import java.util.ArrayList;

public class SelectChallengesContentFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ChallengesAdapter adapter;

    /**
     * Kept in a field rather than the arguments bundle, so only pages made by createInstance have
     * a callback. The adapter gets it in onCreateView.
     */
    private ChallengesAdapter.ActionCallback callback;

    public static SelectChallengesContentFragment createInstance(ChallengesAdapter.ActionCallback callback) {
        SelectChallengesContentFragment fragment = new SelectChallengesContentFragment();
        fragment.callback = callback;
        return fragment;
    }

    public ArrayList<ChallengesAdapter.CustomListItem> getContent() {
        // Before onCreateView there is no adapter. This then returns a new empty list that matches
        // no page by reference, and every addContent call until then is dropped.
        return adapter != null ? adapter.getData() : new ArrayList<ChallengesAdapter.CustomListItem>();
    }

    public void addContent(ArrayList<ChallengesAdapter.CustomListItem> items) {
        if (adapter != null) {
            adapter.setData(items);
        }
    }

    public void addContent(Bowler[] items) {
        if (adapter != null) {
            adapter.setData(items);
        }
    }

    public void addContent(Challenge[] items) {
        if (adapter != null) {
            adapter.setData(items);
        }
    }

    public void addContent(ChallengeResult[] items) {
        if (adapter != null) {
            adapter.setData(items);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_challenges_content, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_test_content_recycler_view);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // A new adapter is made each time the view is created, so a list set into the previous
        // adapter is not carried over.
        adapter = new ChallengesAdapter(callback);
        recyclerView.setAdapter(adapter);
        return view;
    }
}
