/*
 * Adds an expandable mode to the multiselect list adapter that is kept the opposite of
 * multiselect: turning one on through either setter turns the other off. Subclasses read the mode
 * through isExpandable when building rows.
 */
package com.privotra.app.ui.adapter;

import android.content.Context;

public abstract class ExpandableMultiSelectAdapter<T> extends MultiselectArrayAdapter<T> {

    private static final String TAG = ExpandableMultiSelectAdapter.class.getSimpleName();

    /**
     * Starts false while multiselect also starts false; only a setter call makes the two opposite.
     */
    private boolean expandable = false;

    public ExpandableMultiSelectAdapter(Context context, int textViewResourceId, T[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public ExpandableMultiSelectAdapter setMultiselect(boolean multiselect) {
        super.setMultiselect(multiselect);
        expandable = !multiselect;
        return this;
    }

    public ExpandableMultiSelectAdapter setExpandable(final boolean expandable) {
        super.setMultiselect(!expandable);
        this.expandable = expandable;
        return this;
    }

    protected boolean isExpandable() {
        return expandable;
    }
}
