/*
 * Builds navigation drawer rows from parallel arrays of titles and icon resources, one row per
 * title. Each row tints its icon orange when the hosting ListView reports that position as
 * checked, and resets the tint otherwise.
 */
package com.privotra.app.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.R;

public class DrawerAdapter extends BaseAdapter {

    private Activity activity;
    private String[] drawerTitles;
    /**
     * Indexed by the same position as drawerTitles, so it needs at least as many entries.
     */
    private int[] drawerIcons;
    private int selectedColor, unselectedColor;

    public DrawerAdapter(Activity activity, String[] drawerTitles, int[] drawerIcons) {
        this.activity = activity;
        this.drawerTitles = drawerTitles;
        this.drawerIcons = drawerIcons;
        this.selectedColor = activity.getResources().getColor(R.color.primary_orange);
        this.unselectedColor = Color.TRANSPARENT;
    }

    @Override
    public int getCount() {
        return drawerTitles.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the title string, while the item id is simply the position.
        return drawerTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.navdrawer_item, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.label);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        title.setText(drawerTitles[position]);
        icon.setImageResource(drawerIcons[position]);

        // parent must be a ListView, since the checked state is read from it; the else branch
        // always resets the filter because a recycled row may still carry an earlier orange tint,
        // and a transparent colour leaves the icon unchanged.
        if (((ListView)parent).isItemChecked(position))
            icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        else
            icon.setColorFilter(unselectedColor);

        return convertView;
    }

}
