package com.privotra.app.core.models;

/**
 * The series and game a registration created or added to.
 */
public class UserRegistrationResponse {
    private int userRegistrationId;
    private int gameId;

    public int getUserRegistrationId() {
        return userRegistrationId;
    }

    public int getGameId() {
        return gameId;
    }
}
