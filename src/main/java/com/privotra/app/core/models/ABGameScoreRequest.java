package com.privotra.app.core.models;

/**
 * Body of the call that submits a game's final score.
 */
public class ABGameScoreRequest {
    private int gameId;
    private int score;

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
