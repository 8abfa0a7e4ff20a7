/*
 * Shows the "more" menu as a list built from a string array resource, each row with the same info
 * icon, plus a version label below it. A row click sends the row's position to the attached
 * activity if it implements Callback. Otherwise the click goes to a placeholder that only logs.
 * The position equals the entry's index in the array.
 */
package com.privotra.app.ui.more;

import android.app.Activity;
import android.app.ListFragment;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.privotra.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MoreFragment extends ListFragment {
    private static final String TAG = MoreFragment.class.getSimpleName();

    /**
     * Shared placeholder, so callback is never null before attach or after detach.
     */
    private static Callback callbackPlaceholder = new Callback() {
        @Override public void onMoreMenuItemSelected(int id) {
            Log.d(TAG, "Item selected");
        }
    };
    private Callback callback = callbackPlaceholder;
    private String[] options;
    private SimpleAdapter adapter;

    public interface Callback {
        public void onMoreMenuItemSelected(int id);
    }

    public enum SELECTIONS {
        PRO_UPGRADE,
        LIVE,
        HELP,
        CONTACT_US,
        SHOP,
        BOWLMOR_TC,
        SIGN_OUT,
        ACTION_BOWLING
    }

    public static MoreFragment newInstance() {
        Log.d(TAG, "Creating instance");

        MoreFragment fragment = new MoreFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One row per entry of R.array.more_menu_items, in order, so the clicked position matches
        // the array index.
        options = getResources().getStringArray(R.array.more_menu_items);
        ArrayList<Map<String, ?>> list = new ArrayList<>();
        for(String option :options) {
            // A raw HashMap, because each row holds a String under "name" and an Integer under
            // "icon".
            HashMap map = new HashMap();
            map.put("name", option);
            int icon = android.R.drawable.ic_menu_info_details;
            map.put("icon", icon);
            list.add(map);
        }

        // "name" fills the label and "icon" fills R.id.icon, where SimpleAdapter treats the int as
        // a drawable resource id.
        String[] from = new String[]{"name", "icon"};
        adapter = new SimpleAdapter(getActivity(), list, R.layout.fragment_more_item, from, new int[] { R.id.more_menu_item_label, R.id.icon });
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // For example "Version: 1.2-15" from versionName 1.2 and versionCode 15.
        TextView v = (TextView) view.findViewById(R.id.fragment_more_version);
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            v.setText("Version: " + info.versionName + "-" + info.versionCode);
        } catch(Exception e) {
            // The version label is optional
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that doesn't implement Callback leaves the placeholder in place.
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clicks after detach reach the placeholder, not the old activity.
        callback = callbackPlaceholder;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position, not the row id, is passed on.
        callback.onMoreMenuItemSelected(position);
        super.onListItemClick(l, v, position, id);
    }
}
