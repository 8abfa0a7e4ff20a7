/*
 * Holds the four sign-up fields exactly as the caller passes them, with no getters or setters.
 */
package com.privotra.app.core.models;

/**
 * Body of the sign-up call.
 */
public class CreateUserRequest {
    private String firstName;
    private String lastName;
    private String email;
    private String password;

    /**
     * No value is checked; null or empty strings stay as given.
     */
    public CreateUserRequest(String firstName, String lastName, String email, String password) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
    }
}
