package com.privotra.app.core.models;

import java.io.Serializable;

/**
 * One ball. The server sends and takes square and frame one-based; the game managers shift them
 * to zero-based after loading and back before posting, so the same object holds either form.
 */
public class BallThrow implements Serializable {
    private int userId;
    private int gameId;
    private int laneNumber;
    private int position;
    private int frame;
    private int square;
    private boolean firstSquare;
    /**
     * Gson keys these two as "isStrike" and "isSpare".
     */
    private boolean isStrike;
    private boolean isSpare;
    private boolean split;
    private boolean foul;
    private boolean edited;
    /**
     * Pin states after the throw, sent alongside the same states as the text in
     * standingPinsAsBinary.
     */
    private boolean[] pins;
    private String standingPinsAsBinary;
    private int squarePinLeave;
    /**
     * Boxed: null until the frame's bonus balls are known.
     */
    private Integer frameScore;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setLaneNumber(int laneNumber) {
        this.laneNumber = laneNumber;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getSquare() {
        return square;
    }

    public void setSquare(int square) {
        this.square = square;
    }

    public boolean getFirstSquare() {
        return firstSquare;
    }

    public void setFirstSquare(boolean firstSquare) {
        this.firstSquare = firstSquare;
    }

    public boolean getIsStrike() {
        return isStrike;
    }

    public void setIsStrike(boolean isStrike) {
        this.isStrike = isStrike;
    }

    public boolean getIsSpare() {
        return isSpare;
    }

    public void setIsSpare(boolean isSpare) {
        this.isSpare = isSpare;
    }

    public boolean getSplit() {
        return split;
    }

    public boolean getFoul() {
        return foul;
    }

    public void setFoul(boolean foul) {
        this.foul = foul;
    }

    public boolean getEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * Stores the caller's array itself, not a copy.
     */
    public void setPins(boolean[] pins) {
        this.pins = pins;
    }

    public String getStandingPinsAsBinary() {
        return standingPinsAsBinary;
    }

    public void setStandingPinsAsBinary(String standingPinsAsBinary) {
        this.standingPinsAsBinary = standingPinsAsBinary;
    }

    public int getSquarePinLeave() {
        return squarePinLeave;
    }

    public void setSquarePinLeave(int squarePinLeave) {
        this.squarePinLeave = squarePinLeave;
    }

    public Integer getFrameScore() {
        return frameScore;
    }
}
