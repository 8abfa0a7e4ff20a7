package com.privotra.app.core.models;

/**
 * Body of the call that enters a game into contests.
 */
public class ABGameRequest {
    private String[] contestIds;
    private int gameId;

    public void setContestIds(String[] contestIds) {
        this.contestIds = contestIds;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }
}
