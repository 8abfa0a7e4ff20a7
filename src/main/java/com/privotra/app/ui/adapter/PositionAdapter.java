/*
 * Shows one row per standing entry with bowler name, game score and position number, reusing a
 * recycled row when one is given.
 */
package com.privotra.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.core.models.Position;

public class PositionAdapter extends ArrayAdapter<Position> {

    private final LayoutInflater inflater;

    /**
     * The array becomes the ArrayAdapter's data, so getItem(index) reads from it.
     */
    public PositionAdapter(Context context, Position[] challengers) {
        super(context, R.layout.listview_position_row, challengers);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the new row gets no layout parameters from the list at
            // inflation.
            convertView = inflater.inflate(R.layout.listview_position_row, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.listview_position_row_textview_name);
        TextView score = (TextView) convertView.findViewById(R.id.listview_position_row_textview_score);
        TextView posTitle = (TextView) convertView.findViewById(R.id.listview_position_row_textview_position);
        Position position = getItem(index);

        name.setText(position.getBowlerName());
        score.setText(String.valueOf(position.getGameScore()));
        // %d needs an integral value; position 3 gives "Position: 3".
        posTitle.setText(String.format("Position: %d", position.getPosition()));

        return convertView;
    }

}
