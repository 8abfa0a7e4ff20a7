package com.privotra.app.core.models;

/**
 * One registration of a bowler with its games, used to find a game to resume.
 */
public class BowlerGame {
    /**
     * Gson keys this field as "userRegistrationID", with a capital D, unlike the
     * "userRegistrationId" of UserRegistrationResponse.
     */
    private int userRegistrationID;
    private int positionNumber;
    private Center bowlingAlley;
    private GameSeries[] gameSeries;

    public int getUserRegistrationID() {
        return userRegistrationID;
    }

    public int getPositionNumber() {
        return positionNumber;
    }

    public Center getBowlingAlley() {
        return bowlingAlley;
    }

    public GameSeries[] getGameSeries() {
        return gameSeries;
    }
}
