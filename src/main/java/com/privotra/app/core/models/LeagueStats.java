/*
 * Holds a user's aggregate statistics for one league: average, games played, high and low game,
 * handicap, strike, spare and open-frame counts and percentages, and average frame score. It is a
 * pure holder; no method aggregates games or recomputes a percentage from a count, so a caller
 * that sets gamesPlayed to 3 must also supply the average, high and low that match those three
 * games.
 */
package com.privotra.app.core.models;

import java.io.Serializable;

public class LeagueStats implements Serializable {
    private int userId;
    private int leagueId;
    /**
     * averageScore is a float here, unlike the int averageScore in the per-game stats, so an
     * average such as 187.6 keeps its fraction.
     */
    private float averageScore;
    /**
     * A gamesPlayed of 0 does not stop the average or percentages from holding nonzero values;
     * nothing here checks them against each other.
     */
    private int gamesPlayed;
    /**
     * highGame and lowGame are independent ints; nothing enforces lowGame at or below highGame,
     * and both read 0 before being set, which looks the same as a real score of 0.
     */
    private int highGame;
    private int lowGame;
    /**
     * handicap is stored as given; the class does not derive it from averageScore.
     */
    private int handicap;
    private float strikePercentage;
    private int strikeCount;
    private float sparePercentage;
    private int spareCount;
    /**
     * The three spare-type percentages are separate floats with no check that they relate to
     * sparePercentage or spareCount.
     */
    private float sparePercentageSinglePin;
    private float sparePercentageMultiPin;
    private float sparePercentageSplit;
    private int openFrameCount;
    private float openFramePercentage;
    private float openFrameSplitPercentage;
    private int openFrameSplitCount;
    /**
     * averageFrameScore is a stored float and is not derived from averageScore, gamesPlayed or any
     * other field here.
     */
    private float averageFrameScore;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getLeagueId() {
        return leagueId;
    }

    public void setLeagueId(int leagueId) {
        this.leagueId = leagueId;
    }

    public float getAverageScore() {
        return averageScore;
    }

    public void setAverageScore(float averageScore) {
        this.averageScore = averageScore;
    }

    public int getGamesPlayed() {
        return gamesPlayed;
    }

    public void setGamesPlayed(int gamesPlayed) {
        this.gamesPlayed = gamesPlayed;
    }

    public int getHighGame() {
        return highGame;
    }

    public void setHighGame(int highGame) {
        this.highGame = highGame;
    }

    public int getLowGame() {
        return lowGame;
    }

    public void setLowGame(int lowGame) {
        this.lowGame = lowGame;
    }

    public int getHandicap() {
        return handicap;
    }

    public void setHandicap(int handicap) {
        this.handicap = handicap;
    }

    public float getStrikePercentage() {
        return strikePercentage;
    }

    public void setStrikePercentage(float strikePercentage) {
        this.strikePercentage = strikePercentage;
    }

    public int getStrikeCount() {
        return strikeCount;
    }

    public void setStrikeCount(int strikeCount) {
        this.strikeCount = strikeCount;
    }

    public float getSparePercentage() {
        return sparePercentage;
    }

    public void setSparePercentage(float sparePercentage) {
        this.sparePercentage = sparePercentage;
    }

    public int getSpareCount() {
        return spareCount;
    }

    public void setSpareCount(int spareCount) {
        this.spareCount = spareCount;
    }

    public float getSparePercentageSinglePin() {
        return sparePercentageSinglePin;
    }

    public void setSparePercentageSinglePin(float sparePercentageSinglePin) {
        this.sparePercentageSinglePin = sparePercentageSinglePin;
    }

    public float getSparePercentageMultiPin() {
        return sparePercentageMultiPin;
    }

    public void setSparePercentageMultiPin(float sparePercentageMultiPin) {
        this.sparePercentageMultiPin = sparePercentageMultiPin;
    }

    public float getSparePercentageSplit() {
        return sparePercentageSplit;
    }

    public void setSparePercentageSplit(float sparePercentageSplit) {
        this.sparePercentageSplit = sparePercentageSplit;
    }

    public int getOpenFrameCount() {
        return openFrameCount;
    }

    public void setOpenFrameCount(int openFrameCount) {
        this.openFrameCount = openFrameCount;
    }

    public float getOpenFramePercentage() {
        return openFramePercentage;
    }

    public void setOpenFramePercentage(float openFramePercentage) {
        this.openFramePercentage = openFramePercentage;
    }

    public float getOpenFrameSplitPercentage() {
        return openFrameSplitPercentage;
    }

    public void setOpenFrameSplitPercentage(float openFrameSplitPercentage) {
        this.openFrameSplitPercentage = openFrameSplitPercentage;
    }

    public int getOpenFrameSplitCount() {
        return openFrameSplitCount;
    }

    public void setOpenFrameSplitCount(int openFrameSplitCount) {
        this.openFrameSplitCount = openFrameSplitCount;
    }

    public float getAverageFrameScore() {
        return averageFrameScore;
    }

    public void setAverageFrameScore(float averageFrameScore) {
        this.averageFrameScore = averageFrameScore;
    }
}
