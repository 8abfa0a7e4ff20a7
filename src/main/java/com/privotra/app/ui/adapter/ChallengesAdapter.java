/*
 * Shows a single RecyclerView list that holds pending challenges, bowlers who can be challenged,
 * or completed challenge results, each wrapped in a CustomListItem whose type selects the row
 * layout and view holder. One of the setData overloads replaces the whole list, and row buttons
 * then remove single items in place. Accept, decline, challenge, result and profile clicks are
 * forwarded to the ActionCallback given at construction, and the list-changing paths also report
 * the current items through onContentChanged. Profile photos are loaded through the shared
 * ImageLoader with a tag check so late results cannot land on a reused row.
 */
package com.privotra.app.ui.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.ChallengeResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for Bowler list and wrapped Challenge list
 */
public class ChallengesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list shared by binding, the click listeners and getData; the listeners remove from
     * it directly, so its order is the adapter's position order.
     */
    ArrayList<CustomListItem> items = new ArrayList<>();
    /**
     * Must be non-null: the array setData overloads and the listeners call it without a null
     * check.
     */
    private ActionCallback callback;

    public ChallengesAdapter(ActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller affect what the
     * adapter binds.
     */
    public ArrayList<CustomListItem> getData() {
        return items;
    }

    /**
     * Replaces all items with wrapped challenges, redraws the whole list and then reports the new
     * contents; a null array throws in the loop after the old items are already cleared and before
     * anything is notified.
     */
    public ChallengesAdapter setData(Challenge[] challenges) {
        items.clear();
        for (Challenge c : challenges) {
            items.add(new CustomListItem(c));
        }
        notifyDataSetChanged();
        callback.onContentChanged(items);
        return this;
    }

    /**
     * Same as the challenge overload, but every item becomes a bowler row of type 1.
     */
    public ChallengesAdapter setData(Bowler[] bowlers) {
        items.clear();
        for (Bowler b : bowlers) {
            items.add(new CustomListItem(b));
        }
        notifyDataSetChanged();
        callback.onContentChanged(items);
        return this;
    }

    /**
     * Same again for completed results, giving rows of type 2.
     */
    public ChallengesAdapter setData(ChallengeResult[] results) {
        items.clear();
        for (ChallengeResult r : results) {
            items.add(new CustomListItem(r));
        }
        notifyDataSetChanged();
        callback.onContentChanged(items);
        return this;
    }

    /**
     * Copies the given wrapped items in; unlike the array overloads it does not call
     * onContentChanged.
     */
    public ChallengesAdapter setData(ArrayList<CustomListItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
        return this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, that is CustomListItem.getType, which only yields
        // 0, 1 or 2, so one case always matches.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: //challenge
                holder = new ChallengesAdapter.ChallengeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_challenges_item, parent, false));
                break;
            case 1: //bowler
                holder = new ChallengesAdapter.BowlerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_challenges_bowler_item, parent, false));
                break;
            case 2: //completed
                holder = new ChallengesAdapter.CompletedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_challenges_result_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Month/day/four-digit year, created on each bind; both challenge and result rows use it.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

        switch (items.get(position).getType()) {
            case 0:
                ChallengeViewHolder ch = (ChallengeViewHolder) holder;
                final Challenge challenge = items.get(position).challenge;

                // Tapping the photo passes the challenger's id to onProfileSelect.
                ch.image.setOnClickListener(new ProfileClickListener(challenge.getChallengerId()));
                ch.name.setText(challenge.getChallengerName());
                ch.challengeType.setText(challenge.getChallengeType().toUpperCase());
                ch.challengeDate.setText(dateFormat.format(challenge.getChallengeDate()));
                // Listeners keep the view holder rather than the position, so the row's current
                // adapter position is read at click time.
                ch.actionNegative.setOnClickListener(new NegativeListener(ch));
                ch.actionPositive.setOnClickListener(new PositiveListener(ch));
                loadProfileImage(ch.image, challenge.getChallengerId());
                break;
            case 1:
                BowlerViewHolder bh = (BowlerViewHolder) holder;
                Bowler b = items.get(position).bowler;

                bh.image.setOnClickListener(new ProfileClickListener(b.getUserId()));
                // The username is shown only when both first and last names are null; otherwise
                // the two are joined with a space.
                bh.name.setText(b.getFirstName() == null && b.getLastName() == null ? b.getUserName() : b.getFirstName() + " " + b.getLastName());
                bh.average.setText(String.valueOf(items.get(position).bowler.getAverageScore()));
                // The handicap checkbox is not set here; onViewRecycled clears it, and its state
                // is read when the challenge button is tapped.
                bh.actionPositive.setOnClickListener(new PositiveListener(bh));
                loadProfileImage(bh.image, b.getUserId());
                break;
            case 2:
                CompletedViewHolder rh = (CompletedViewHolder) holder;
                ChallengeResult r = items.get(position).challengeResult;

                // The bowler is loaded from the session manager at bind time and captured by the
                // listener, so a click reports the value from that moment.
                rh.view.setOnClickListener(new CompletedClickListener(r, RolltechApplication.getSessionManager().loadBowler()));
                rh.name.setText(r.getChallengerName());
                rh.details.setText(r.getChallengeType().toUpperCase() + " - " + dateFormat.format(r.getChallengeDate()));
                // Win is checked before tie; any other result shows the lost icon.
                rh.status.setImageResource(r.isWin() ? R.drawable.won : r.isTie() ? R.drawable.tied : R.drawable.lost);
                loadProfileImage(rh.image, r.getChallengerId());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row type is derived from which field of the wrapper is set, so the constructor used
        // alone decides the layout.
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Bowler rows bind no handicap state, so it is cleared here; otherwise a reused row would
        // carry the previous bowler's tick into onBowlerChallenge.
        if (holder instanceof BowlerViewHolder)
            ((BowlerViewHolder) holder).handicap.setChecked(false);
    }

    /**
     * Using a custom simple image loading method so that we can correctly reload images in a RecyclerView
     */
    private void loadProfileImage(final ImageView iview, int id) {
        // The tag records the URL this view currently wants. The listener applies a bitmap only if
        // its URI still matches, so a late result for a reused view is dropped. A reused view is
        // cleared first, so a bowler whose photo does not load shows none rather than the last one.
        iview.setImageDrawable(null);
        iview.setTag(Api.getImageUrl(id));
        ImageLoader.getInstance().loadImage(Api.getImageUrl(id), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (iview.getTag().equals(imageUri)) {
                    iview.setImageBitmap(loadedImage);
                }
            }
        });
    }

    /**
     * Implemented by the screen that owns the list; accept, decline and challenge calls happen
     * before the row is removed, so the item passed is the one tapped.
     */
    public interface ActionCallback {
        void onChallengeAccept(Challenge challenge);

        void onChallengeDecline(Challenge challenge);

        void onBowlerChallenge(Bowler bowler, boolean averageEnabled);

        void onResultSelect(ChallengeResult result, Bowler challenger);

        void onContentChanged(ArrayList<CustomListItem> data);

        void onProfileSelect(int userId);

        /**
         * Checked before any accept or bowler challenge; returning false makes the tap do nothing
         * and keeps the row.
         */
        boolean canAddMoreChallenges();
    }

    /**
     * CustomList wrapper
     */
    public class CustomListItem {
        /**
         * Each constructor sets just one of these three fields; the others stay null.
         */
        private Challenge challenge;
        private Bowler bowler;
        private ChallengeResult challengeResult;

        CustomListItem(Challenge challenge) {
            this.challenge = challenge;
        }

        CustomListItem(Bowler bowler) {
            this.bowler = bowler;
        }

        CustomListItem(ChallengeResult result) {
            this.challengeResult = result;
        }

        /**
         * 0 = Challenge
         * 1 = Bowler
         * 2 = ChallengeResult
         *
         * @return type of item
         */
        public int getType() {
            // Checks challenge, then bowler; when neither is set the item counts as a result, so
            // an item built from a null value of any kind is type 2.
            return challenge != null ? 0 : bowler != null ? 1 : 2;
        }
    }

    /**
     * ChallengeResult view holder
     */
    public class CompletedViewHolder extends RecyclerView.ViewHolder {
        /**
         * The whole row; binding puts the result click listener on it.
         */
        public View view;
        public TextView name;
        public TextView details;
        public ImageView image;
        public ImageView status;

        public CompletedViewHolder(View v) {
            super(v);
            view = v;
            name = (TextView) v.findViewById(R.id.listview_challenges_result_item_name);
            details = (TextView) v.findViewById(R.id.listview_challenges_result_item_details);
            image = (ImageView) v.findViewById(R.id.listview_challenges_result_item_photo);
            status = (ImageView) v.findViewById(R.id.listview_challenges_result_item_status);
        }
    }

    public class BowlerViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView name;
        public TextView actionPositive;
        public TextView average;
        /**
         * Its checked state is passed to onBowlerChallenge as averageEnabled.
         */
        public CheckBox handicap;
        public ImageView image;

        public BowlerViewHolder(View v) {
            super(v);
            view = v;
            // Bowler and challenge rows share these view ids, each looked up in its own layout.
            name = (TextView) v.findViewById(R.id.test_item_name);
            actionPositive = (TextView) v.findViewById(R.id.test_item_action_positive);
            average = (TextView) v.findViewById(R.id.test_item_bowler_average);
            handicap = (CheckBox) v.findViewById(R.id.test_item_bowler_handicap);
            image = (ImageView) v.findViewById(R.id.test_item_image);
        }
    }

    public class ChallengeViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView name;
        public TextView challengeType;
        public TextView challengeDate;
        public TextView actionNegative;
        public TextView actionPositive;
        public ImageView image;

        public ChallengeViewHolder(View v) {
            super(v);
            view = v;
            name = (TextView) v.findViewById(R.id.test_item_name);
            challengeType = (TextView) v.findViewById(R.id.test_item_challenge_type);
            challengeDate = (TextView) v.findViewById(R.id.test_item_challenge_date);
            actionNegative = (TextView) v.findViewById(R.id.test_item_action_negative);
            actionPositive = (TextView) v.findViewById(R.id.test_item_action_positive);
            image = (ImageView) v.findViewById(R.id.test_item_image);
        }
    }

    /**
     * Attached only to challenge rows, so the item at the position read holds a challenge.
     */
    private class NegativeListener implements View.OnClickListener {
        private final RecyclerView.ViewHolder holder;

        NegativeListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The challenge is read and passed to the callback before removal, because removing it
            // shifts every later item. A row already removed, whose layout is not redone yet, has
            // no adapter position and is left alone.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            callback.onChallengeDecline(items.get(position).challenge);
            items.remove(position);
            callback.onContentChanged(items);
            // Notifying a single removal lets the list animate just this row; later rows shift
            // down by one, e.g. removing position 2 of 5 makes old positions 3 and 4 become 2 and
            // 3.
            notifyItemRemoved(position);
        }
    }

    /**
     * One listener class serves both challenge and bowler rows; the constructor used sets one
     * holder, and a non-null bh marks a bowler row.
     */
    private class PositiveListener implements View.OnClickListener {
        private BowlerViewHolder bh;
        private ChallengeViewHolder ch;

        PositiveListener(BowlerViewHolder bh) {
            this.bh = bh;
        }

        PositiveListener(ChallengeViewHolder ch) {
            this.ch = ch;
        }

        @Override
        public void onClick(View v) {
            // A row already removed, whose layout is not redone yet, has no adapter position and
            // is left alone.
            int position = (bh != null ? bh : ch).getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            if (callback.canAddMoreChallenges()) {
                if (bh != null) {
                    // Passes the bowler and the handicap tick, then removes the row in the same
                    // order as the decline path.
                    callback.onBowlerChallenge(items.get(position).bowler, bh.handicap.isChecked());
                    items.remove(position);
                    callback.onContentChanged(items);
                    notifyItemRemoved(position);
                } else {
                    // Accepting a challenge follows the same order: callback first, then removal
                    // and notification.
                    callback.onChallengeAccept(items.get(position).challenge);
                    items.remove(position);
                    callback.onContentChanged(items);
                    notifyItemRemoved(position);
                }
            }
        }
    }

    /**
     * Holds the result and session bowler from bind time rather than a position, since result rows
     * are never removed by this adapter.
     */
    private class CompletedClickListener implements View.OnClickListener {
        private ChallengeResult result;
        private Bowler bowler;

        public CompletedClickListener(ChallengeResult result, Bowler bowler) {
            this.result = result;
            this.bowler = bowler;
        }

        @Override
        public void onClick(View v) {
            callback.onResultSelect(result, bowler);
        }
    }

    /**
     * Holds the id from bind time; the int callback parameter unboxes it.
     */
    private class ProfileClickListener implements View.OnClickListener {
        private Integer userId;

        public ProfileClickListener(Integer id) {
            this.userId = id;
        }

        @Override
        public void onClick(View v) {
            callback.onProfileSelect(userId);
        }
    }

}
