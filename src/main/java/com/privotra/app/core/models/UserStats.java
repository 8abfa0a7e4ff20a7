/*
 * Holds bowler statistics with no constructor or setters, so every value arrives only by
 * reflection; a field missing from the source stays 0.
 */
package com.privotra.app.core.models;

/**
 * A bowler's overall statistics. As in LeagueStats, averages and percentages are floats and
 * counts are ints, and none is derived from another.
 */
public class UserStats {
    /**
     * Floats keep fractions such as an average of 187.5, while ints hold whole counts.
     */
    private float averageScore;
    private float averageFrameScore;
    private int gamesPlayed;
    private int handicap;
    private int highGame;
    private float strikePercentage;
    private float sparePercentage;
    /**
     * The three spare breakdowns sit beside sparePercentage, but this class never combines or
     * checks them, so nothing makes them add up to it.
     */
    private float sparePercentageSinglePin;
    private float sparePercentageMultiPin;
    private float sparePercentageSplit;
    /**
     * Not computed from the strike or spare figures here; it is stored as received.
     */
    private float openFramePercentage;

    public float getAverageScore() {
        return averageScore;
    }

    public float getAverageFrameScore() {
        return averageFrameScore;
    }

    public int getGamesPlayed() {
        return gamesPlayed;
    }

    public int getHandicap() {
        return handicap;
    }

    public int getHighGame() {
        return highGame;
    }

    public float getStrikePercentage() {
        return strikePercentage;
    }

    public float getSparePercentage() {
        return sparePercentage;
    }

    public float getSparePercentageSinglePin() {
        return sparePercentageSinglePin;
    }

    public float getSparePercentageMultiPin() {
        return sparePercentageMultiPin;
    }

    public float getSparePercentageSplit() {
        return sparePercentageSplit;
    }

    public float getOpenFramePercentage() {
        return openFramePercentage;
    }
}
