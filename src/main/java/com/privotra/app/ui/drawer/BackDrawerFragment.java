package com.privotra.app.ui.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privotra.app.R;

/**
 * Stands in for the main menu on screens that lead back rather than to the menu: the action bar
 * shows the up arrow, and the drawer holds a single Back entry that closes it and goes back.
 */
public class BackDrawerFragment extends Fragment implements iRTDrawerFragment {
    private View fragmentContainerView;
    private DrawerLayout drawerLayout;
    private ActionBarActivity parentActivity;

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (drawerLayout != null && fragmentContainerView != null)
                drawerLayout.closeDrawer(fragmentContainerView);
            if (parentActivity != null)
                parentActivity.onBackPressed();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_back_menu, container, false);
        view.findViewById(R.id.drawer_back_item).setOnClickListener(backListener);
        return view;
    }

    @Override
    public DrawerLayout getLayout() {
        return drawerLayout;
    }

    @Override
    public boolean isDrawerOpen() {
        // False until initialize has supplied a drawer layout and found the drawer's view.
        return drawerLayout != null && fragmentContainerView != null
                && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    @Override
    public void initialize(ActionBarActivity activity, int fragmentId, DrawerLayout drawerLayout) {
        parentActivity = activity;
        fragmentContainerView = parentActivity.findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // The activity must have a support action bar, or this call throws. The host handles
        // android.R.id.home itself.
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Taps after detach reach no activity.
        parentActivity = null;
    }
}
