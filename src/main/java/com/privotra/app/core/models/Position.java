package com.privotra.app.core.models;

import java.io.Serializable;

/**
 * One bowler's position in a watched game. Serializable because Lane holds an array of them.
 */
public class Position implements Serializable {
    private int position;
    private String bowlerName;
    private int gameScore;

    public int getPosition() {
        return position;
    }

    public String getBowlerName() {
        return bowlerName;
    }

    public int getGameScore() {
        return gameScore;
    }
}
