package com.privotra.app.core.models;

import java.util.Date;

/**
 * Answer to the login call. The session id is the token later sent as Authorization-Token.
 */
public class AuthResponse {
    private String sessionId;
    private Date expirationDate;
    private Bowler bowler;

    public String getSessionId() {
        return sessionId;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public Bowler getBowler() {
        return bowler;
    }
}
