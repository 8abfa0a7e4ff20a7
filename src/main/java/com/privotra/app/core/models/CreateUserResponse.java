package com.privotra.app.core.models;

/**
 * Answer to the sign-up call; only the account's email is read.
 */
public class CreateUserResponse {
    private String email;

    public String getEmail() {
        return email;
    }
}
