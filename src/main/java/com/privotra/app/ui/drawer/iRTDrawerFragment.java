/*
 * Contract for drawer fragments: the host passes its activity, container id and layout to
 * initialize, then queries drawer state.
 */
package com.privotra.app.ui.drawer;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;

public interface iRTDrawerFragment {
    DrawerLayout getLayout();

    boolean isDrawerOpen();

    void initialize(ActionBarActivity activity, int fragmentId, DrawerLayout drawerLayout);
}
