package com.privotra.app.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privotra.app.R;

/**
 * Placeholder with a spinner, shown in a container while its real content loads.
 */
public class LoadingFragment extends Fragment {
    public static final String TAG = LoadingFragment.class.getSimpleName();

    public static LoadingFragment newInstance() {
        LoadingFragment fragment = new LoadingFragment();
        return fragment;
    }

    /**
     * Replaces the container's content with a new loading fragment. commit only schedules the
     * change.
     */
    public static void show(FragmentManager fm, int id) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(id, newInstance());
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
