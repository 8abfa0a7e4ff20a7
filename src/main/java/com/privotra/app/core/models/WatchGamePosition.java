package com.privotra.app.core.models;

/**
 * The positions of a game that can be watched.
 */
public class WatchGamePosition {
    private Position[] positions;

    public Position[] getPositions() {
        return positions;
    }
}
