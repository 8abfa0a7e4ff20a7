package com.privotra.app.core.models;

/**
 * Whether a center takes part in Action Bowling.
 */
public class ABCenterAllowedResponse {
    private boolean allowed;

    public boolean getAllowed() {
        return allowed;
    }
}
