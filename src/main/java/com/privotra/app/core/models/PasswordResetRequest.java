package com.privotra.app.core.models;

/**
 * Body of the forgotten-password call.
 */
public class PasswordResetRequest {
    private String email;

    public PasswordResetRequest(String email) {
        this.email = email;
    }
}
