/*
 * Shows one item per entry of a TypedArray of drawable resources. Binding sets each item's image
 * and stores that entry's resource id as the item view's id, so the chosen icon can be identified
 * from the view itself.
 */
package com.privotra.app.ui.adapter;

import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privotra.app.R;

public class ProfilePhotoOptionAdapter extends RecyclerView.Adapter<ProfilePhotoOptionAdapter.ViewHolder> {

    private static final String TAG = ProfilePhotoOptionAdapter.class.getSimpleName();

    private TypedArray icons;

    public ProfilePhotoOptionAdapter(TypedArray icons) {
        this.icons = icons;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = View.inflate(parent.getContext(), R.layout.fragment_profile_photo_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProfilePhotoOptionAdapter.ViewHolder viewHolder, int position) {
        try {
            // Entries that are not resources give -1; those keep whatever image a reused view
            // already had, and the item id becomes -1.
            int resId = icons.getResourceId(position, -1);
            if(resId > -1) {
                viewHolder.icon.setImageResource(resId);
            }
            viewHolder.itemView.setId(resId); //set id to the resource id
        } catch (Exception e) {
            Log.d(TAG, "EX: "+e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return icons.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

}
