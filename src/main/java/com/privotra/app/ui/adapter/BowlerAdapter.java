/*
 * Fills one list row per bowler with a display name, average score, handicap, profile photo and a
 * selection checkbox. A row layout is inflated only when no recycled view is supplied, so every
 * field is set again on each call to replace values left by an earlier bowler. Selection state and
 * the multiselect flag come from the parent class, whose positions are the same indexes used here.
 */
package com.privotra.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privotra.app.R;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;

public class BowlerAdapter extends MultiselectArrayAdapter<Bowler> {
    private static final String TAG = BowlerAdapter.class.getSimpleName();

    public BowlerAdapter(Context context, Bowler[] bowlers) {
        super(context, R.layout.listview_bowler_row, bowlers);
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_bowler_row, null);
        }

        final TextView name = (TextView) convertView.findViewById(R.id.name);
        final TextView score = (TextView) convertView.findViewById(R.id.average);
        final TextView handicap = (TextView) convertView.findViewById(R.id.handicap);

        Bowler bowler = getItem(index);

        if (bowler == null)
            return null;

        // The username is used only when first and last names are both null; with no username
        // either, the fixed label "Challenger" is shown.
        if (bowler.getFirstName() == null && bowler.getLastName() == null) { //no default name
            if (bowler.getUserName() != null)
                name.setText(String.format("%s", bowler.getUserName()));
            else
                name.setText("Challenger");
        } else {
            name.setText(String.format("%s %s", bowler.getFirstName(), bowler.getLastName()));
        }

        score.setText(String.valueOf(bowler.getAverageScore()));
        handicap.setText("Handicap: " + String.valueOf(bowler.getHandicap()));

        final ImageView profile = (ImageView) convertView.findViewById(R.id.profile_photo);
        // The placeholder goes in first so a recycled row never shows the previous bowler's photo
        // while the new one loads.
        profile.setImageResource(R.drawable.profile_photo_placeholder);
        profile.setTag(Api.getImageUrl(bowler.getUserId()));

        // Cancelling any load still pending on this view stops a slower earlier request from
        // overwriting the photo chosen below.
        ImageLoader.getInstance().cancelDisplayTask(profile);
        Bitmap profileBmp = bowler.getProfilePictureBitmap();
        if (profileBmp != null) {
            profile.setImageBitmap(profileBmp);
        } else {
            ImageLoader.getInstance().displayImage(Api.getImageUrl(bowler.getUserId()), profile);
        }

        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.selected);
        checkbox.setChecked(isChecked(index));
        checkbox.setTag(index);
        // The checkbox takes no space unless multiselect is on.
        checkbox.setVisibility(isMultiselect() ? View.VISIBLE : View.GONE);

        return convertView;
    }

}
