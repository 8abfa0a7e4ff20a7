/*
 * Flat holder of per-game statistics for one user and game: counts, percentages, frames played,
 * handicap, score and the game's date. Each getter returns its field and each setter overwrites it
 * with no checks or arithmetic, so percentages are never recalculated from counts (setting
 * strikeCount to 4 leaves strikePercentage unchanged) and must be filled in consistently by
 * whoever builds the object.
 */
package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

public class GameStats implements Serializable {
    private float splitConversionPercentage;
    /**
     * averageScore is an int while gameScore is a float; a caller holding an average of 187.6 must
     * cast it, and the cast truncates to 187.
     */
    private int averageScore;
    private int userId;
    private int gameId;
    /**
     * gameDate is stored by reference; getGameDate returns the same Date object, so calling
     * setTime on it alters this object too, and it is null until set.
     */
    private Date gameDate;
    /**
     * framesPlayed has no bound check; nothing here limits it or checks that counts such as
     * openFrameCount stay at or below it.
     */
    private int framesPlayed;
    private int handicap;
    private float strikePercentage;
    private int strikeCount;
    private float sparePercentage;
    private int spareCount;
    /**
     * The single-pin, multi-pin and split spare percentages are three independent floats; nothing
     * requires them to combine into sparePercentage.
     */
    private float sparePercentageSinglePin;
    private float sparePercentageMultiPin;
    private float sparePercentageSplit;
    private int openFrameCount;
    /**
     * The open-frame and open-frame split percentages are likewise independent of openFrameCount
     * and openFrameSplitCount, and this class does not fix whether any percentage is a fraction or
     * a whole number.
     */
    private float openFramePercentage;
    private float openFrameSplitPercentage;
    private int openFrameSplitCount;
    private float gameScore;


    public float getSplitConversionPercentage() {
        return splitConversionPercentage;
    }

    public void setSplitConversionPercentage(float splitConversionPercentage) {
        this.splitConversionPercentage = splitConversionPercentage;
    }

    public int getAverageScore() {
        return averageScore;
    }

    public void setAverageScore(int averageScore) {
        this.averageScore = averageScore;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public Date getGameDate() {
        return gameDate;
    }

    public void setGameDate(Date gameDate) {
        this.gameDate = gameDate;
    }

    public int getFramesPlayed() {
        return framesPlayed;
    }

    public void setFramesPlayed(int framesPlayed) {
        this.framesPlayed = framesPlayed;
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

    public float getGameScore() {
        return gameScore;
    }

    public void setGameScore(float gameScore) {
        this.gameScore = gameScore;
    }
}
