/*
 * Shows a bowler's game series as a list in which some positions are section headers. The sections
 * and colors maps, keyed by list position, mark the header rows. Those positions are disabled and
 * drawn with the section layout, titled and coloured from the maps. Every other position draws the
 * series item at the same index with center name, lane, date, pinfall and a multiple-games marker.
 * Because getCount is the size of the series list, header positions still take up entries in that
 * list; those entries are simply never drawn.
 */
package com.privotra.app.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.GameSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SeriesAdapter extends BaseAdapter {
    private static final String LOGTAG = SeriesAdapter.class.getSimpleName();
    /**
     * Formats dates as two-digit month, two-digit day and four-digit year; the quoted slashes are
     * literal separators.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM'/'dd'/'yyyy");
    private Activity activity;
    /**
     * Maps a list position to its header title. It must be non-null, because isEnabled reads it
     * for every row.
     */
    HashMap<Integer, String> sections;
    /**
     * Must hold a colour for every key in sections; a missing entry unboxes null in getView and
     * throws.
     */
    HashMap<Integer, Integer> colors;
    ArrayList<GameSeries.GetSeriesResponseItem> series;
    HashMap<Integer, String> centerNames;

    public SeriesAdapter(Activity activity, ArrayList<GameSeries.GetSeriesResponseItem> series, HashMap<Integer, String> sections,
            HashMap<Integer, Integer> colors, HashMap<Integer, String> centerNames) {
        super();
        this.activity = activity;
        this.series = series;
        this.centerNames = centerNames;
        this.sections = sections;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return series!=null ? series.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return series != null ? series.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header positions report disabled, so the list does not let them be clicked or selected.
        return !sections.containsKey(position);
    }

    public static class ItemViewHolder {
        private static final String LOGTAG = ItemViewHolder.class.getSimpleName();
        TextView centerName;
        TextView gameDate;
        TextView score;
        TextView lane;
        ImageView multipleGames;

        public static ItemViewHolder instance(View view) {
            ItemViewHolder viewHolder = new ItemViewHolder();
            viewHolder.centerName = (TextView) view.findViewById(R.id.centerName);
            viewHolder.gameDate = (TextView) view.findViewById(R.id.gameDate);
            viewHolder.lane = (TextView) view.findViewById(R.id.laneNumber);
            viewHolder.score = (TextView) view.findViewById(R.id.score);
            viewHolder.multipleGames = (ImageView) view.findViewById(R.id.image);
            return viewHolder;
        }
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View rowView;
        if(isEnabled(i)) {
            ItemViewHolder viewHolder;
            // Only views whose id is the series row are reused. Header views are never turned into
            // item rows, and headers are always inflated fresh.
            if(convertView == null || convertView.getId() != R.id.listview_series_row) {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.listview_series_row, viewGroup, false);
            } else {
                rowView = convertView;
            }
            // The holder is cached in the row's tag and built only the first time a row is seen.
            viewHolder = (ItemViewHolder)rowView.getTag();
            if(viewHolder == null) {
                viewHolder = ItemViewHolder.instance(rowView);
                rowView.setTag(viewHolder);
            }

            GameSeries.GetSeriesResponseItem model = series.get(i);
            viewHolder.centerName.setText(model.getBowlingAlleyName());
            viewHolder.lane.setText(String.valueOf(model.getLaneNumber()));
            viewHolder.gameDate.setText(sdf.format(model.getRegistrationTime()));
            viewHolder.score.setText(String.valueOf(model.getSeriesPinfall()));
            // A single-game series hides the icon with INVISIBLE, which keeps its space in the
            // layout.
            viewHolder.multipleGames.setVisibility(model.getGameCount()>1 ? View.VISIBLE : View.INVISIBLE);
        } else {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.listview_series_section, viewGroup, false);
            TextView titleText = (TextView)rowView.findViewById(R.id.text);
            titleText.setText(sections.get(i));
            titleText.setBackgroundColor(colors.get(i));
        }
        return rowView;
    }
}
