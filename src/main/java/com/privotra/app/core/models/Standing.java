/*
 * Holds a bowler's id, first and last name and score, with no constructor or setters, so values
 * arrive only by reflection; absent numbers stay 0.
 */
package com.privotra.app.core.models;

/**
 * One bowler's place in an event.
 */
public class Standing {
    private int userId;
    private String firstName;
    private String lastName;
    private int score;

    public int getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getScore() {
        return score;
    }
}
