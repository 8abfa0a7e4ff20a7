/*
 * Lists the games of one series, one row per GameSeries entry, from an array that may be null.
 * Every row repeats the same title built from the center name and the same series date; only the
 * score differs per row.
 */
package com.privotra.app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.GameSeries;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GamesAdapter extends BaseAdapter {

    private static final String LOGTAG = GamesAdapter.class.getSimpleName();

    /**
     * Shared by all instances; the quoted slashes are literal, giving month/day/four-digit year.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM'/'dd'/'yyyy");
    private Activity activity;
    private String completeTitle, incompleteTitle, titleFormat;
    private String centerName;
    GameSeries[] games;
    Date seriesDate;

    public GamesAdapter(Activity activity, GameSeries[] games, String centerName, Date seriesDate) {
        this.activity = activity;
        this.completeTitle = activity.getString(R.string.game_status_complete);
        this.incompleteTitle = activity.getString(R.string.game_status_incomplete);
        this.titleFormat = activity.getString(R.string.game_list_title_format);
        this.games = games;
        this.centerName = centerName;
        this.seriesDate = seriesDate;
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the list shows no rows.
        return games != null ? games.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return games != null ? games[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listview_games_row, parent, false);
        }

        GameSeries game = games[position];
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView completed = (TextView) convertView.findViewById(R.id.status);
        TextView score = (TextView) convertView.findViewById(R.id.score);

        // The title resource is used as a format string with the center name as its only argument.
        title.setText(String.format(titleFormat, centerName));
        // The view with id status shows the series date, or stays blank when no date was given.
        completed.setText(seriesDate != null ? sdf.format(seriesDate) : "");
        score.setText(String.valueOf(game.getGameScore()));

        return convertView;
    }

}
