/*
 * Holds one lane position's number, the bowler's name, the latest frame reached and the score,
 * each read and written directly. Values are not checked, so an unset summary reads position 0,
 * frame 0, score 0 and a null name.
 */
package com.privotra.app.core.models;

import java.io.Serializable;

public class PositionSummary implements Serializable {

    private int positionNumber;
    private String bowlerName;
    private int latestFrame;
    private int score;

    public int getPositionNumber() {
        return positionNumber;
    }

    public void setPositionNumber(int positionNumber) {
        this.positionNumber = positionNumber;
    }

    public String getBowlerName() {
        return bowlerName;
    }

    public void setBowlerName(String bowlerName) {
        this.bowlerName = bowlerName;
    }

    public int getLatestFrame() {
        return latestFrame;
    }

    public void setLatestFrame(int latestFrame) {
        this.latestFrame = latestFrame;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
