/*
 * Holds the login fields only to be serialized: the constructor sets them once, and none has a
 * getter.
 */
package com.privotra.app.core.models;

/**
 * Body of the login call.
 */
public class AuthRequest {
    private String email;
    private String password;
    private String pushToken;

    public AuthRequest(String email, String password, String pushToken) {
        this.email = email;
        this.password = password;
        this.pushToken = pushToken;
    }
}
