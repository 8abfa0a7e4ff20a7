package com.privotra.app.core.models;

/**
 * Whether the bowler may register automatically scored games; the app takes it as the pro flag.
 * A missing value reads as false.
 */
public class AutoGameResponse {
    private boolean canAutoRegister;

    public boolean getCanAutoRegister() {
        return canAutoRegister;
    }
}
