package com.privotra.app.core.models;

/**
 * Body of the Action Bowling token login: the API host's session token and the bowler's id.
 */
public class ABTokenRequest {
    private String sessionToken;
    private int userId;

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
