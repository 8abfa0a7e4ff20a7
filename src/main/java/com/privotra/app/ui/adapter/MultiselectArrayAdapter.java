/*
 * Keeps an array-backed list and, beside it, a list of selected positions for rows that offer
 * checkboxes. Subclasses read isChecked and isMultiselect while building rows; set and setAll
 * change the selection and invalidate the list so rows redraw. Positions are indexes into the
 * array given at construction.
 */
package com.privotra.app.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public abstract class MultiselectArrayAdapter<T> extends ArrayAdapter<T> {

    private static final String TAG = MultiselectArrayAdapter.class.getSimpleName();

    private T[] collection;

    protected final LayoutInflater inflater;
    private boolean multiselect = false;
    /**
     * Holds positions without repeats, since set and setAll check contains before adding.
     */
    private ArrayList<Integer> selection = new ArrayList<>();


    public MultiselectArrayAdapter(Context context, int resource, @NonNull T[] collection) {
        super(context, resource, collection);
        this.collection = collection;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MultiselectArrayAdapter setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
        return this;
    }

    public MultiselectArrayAdapter clearSelection() {
        if (selection != null)
            selection.clear();

        notifyDataSetChanged();
        return this;
    }

    public ArrayList<T> selection() {
        ArrayList<T> data = new ArrayList<>();

        for (Integer location: selection) {
            // Positions past the array's end are skipped, e.g. with three items and selection [2,
            // 5] only the item at index 2 is returned; order follows the selection list.
            if(collection != null && collection.length > location)
                data.add(collection[location]);
        }

        return data;
    }

    public void set(int pos, boolean selected) {
        if (selection == null)
            selection = new ArrayList<>();

        if (selected && !selection.contains(pos)) {
            Log.d(TAG, "Selected");
            selection.add(pos);
        } else if (!selected && selection.contains(pos)) {
            Log.d(TAG, "Deselected");
            // The Integer cast makes remove match by value, not by index; with selection [4, 1],
            // removing 1 leaves [4] rather than dropping the element at index 1.
            selection.remove((Integer) pos);
        }

        notifyDataSetInvalidated();
    }

    public void setAll(boolean selected) {
        if(selection == null)
            selection = new ArrayList<>();

        if (selected) {
            Log.d(TAG, "Selected All");
            if(collection != null) {
                // Adds every index from 0 to length minus 1 that is not yet present.
                for (int x = 0; x < collection.length; x++) {
                    if (!selection.contains(x))
                        selection.add(x);
                }
            }
        } else {
            Log.d(TAG, "Deselected All");
            selection.clear();
        }

        notifyDataSetInvalidated();
    }

    protected boolean isChecked(int pos){
        return selection.contains(pos);
    }

    protected boolean isMultiselect() {
        return multiselect;
    }
}
