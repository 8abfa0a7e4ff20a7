package com.privotra.app.ui.drawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privotra.app.R;

/**
 * Main menu drawer: a list of the navigation items. A tap checks the row, closes the drawer and
 * reports the position to the host's Callback. initialize must run before isDrawerOpen, getLayout
 * or the drawer toggle can do anything useful.
 */
public class NavigationDrawerFragment extends Fragment implements iRTDrawerFragment {
    private ListView drawerList;
    private View fragmentContainerView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ActionBarActivity parentActivity;
    private Callback drawerCallback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_navigation_menu, container, false);

        drawerList = (ListView) view.findViewById(R.id.drawer_navigation_list);
        drawerList.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.navigation_items)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return view;
    }

    private void selectItem(int position) {
        drawerList.setItemChecked(position, true);
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (drawerCallback != null) {
            drawerCallback.onNavigationDrawerItemSelected(position);
        }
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

    /**
     * drawerLayout may be null (the host passes whatever it found); the drawer toggle is then not
     * set up.
     */
    @Override
    public void initialize(ActionBarActivity activity, int fragmentId, DrawerLayout drawerLayout) {
        parentActivity = activity;
        fragmentContainerView = parentActivity.findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        if (this.drawerLayout == null) {
            return;
        }

        drawerToggle = new ActionBarDrawerToggle(
                parentActivity,            /* host Activity */
                this.drawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,      /* "open drawer" description for accessibility */
                R.string.drawer_close      /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can still arrive after the fragment is detached.
                if (!isAdded()) {
                    return;
                }
                parentActivity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                parentActivity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // The activity must have a support action bar, or these calls throw.
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parentActivity.getSupportActionBar().setHomeButtonEnabled(true);

        // Posting defers syncState until the drawer state has been restored.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host (MenuActivity) implements Callback; any other host gets no reports.
        drawerCallback = activity instanceof Callback ? (Callback) activity : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        drawerCallback = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Taps on the action bar's home icon open or close the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface Callback {
        void onNavigationDrawerItemSelected(int position);
    }
}
