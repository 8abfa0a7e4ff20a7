package com.privotra.app.core.models;

/**
 * Lane background ad from the Action Bowling host. Only background 1 has an image in the app.
 */
public class ABLaneAd {
    private int background;

    public int getBackground() {
        return background;
    }
}
