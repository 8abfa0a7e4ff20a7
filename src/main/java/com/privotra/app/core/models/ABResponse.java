package com.privotra.app.core.models;

/**
 * Answer to the Action Bowling bowler lookup: whether the bowler has joined Action Bowling.
 */
public class ABResponse {
    private boolean actionBowler;

    public boolean getActionBowler() {
        return actionBowler;
    }
}
