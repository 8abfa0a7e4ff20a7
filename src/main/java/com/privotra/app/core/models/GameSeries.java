/*
 * Mutable record of one game in a series: ids, a status code, the last frame, the score, the ball
 * throws, attached stats and a completed flag, plus nested holders for a series list row and for a
 * completion request and response. Each accessor reads or writes one field with no validation or
 * derivation, so unset ints read 0, booleans false and objects null.
 */
package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

public class GameSeries implements Serializable {
    private int GameSeriesId;
    /**
     * GameId and the game reference are separate fields; setGame does not copy the referenced
     * game's id here, and setGameId does not clear or replace game.
     */
    private int GameId;
    private Game game;

    /**
     * Status is an unconstrained int; this class gives its values no meaning and accepts any
     * number, including negatives.
     */
    private int Status;

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getGameSeriesId() {
        return GameSeriesId;
    }

    public void setGameSeriesId(int gameSeriesId) {
        GameSeriesId = gameSeriesId;
    }

    public int getGameId() {
        return GameId;
    }

    public void setGameId(int gameId) {
        GameId = gameId;
    }

    private int LastFrame;
    /**
     * GameScore is an int while the stats object's gameScore is a float; the two are stored
     * separately and never compared here.
     */
    private int GameScore;
    /**
     * The throws array is kept by reference: getBallThrows returns the same array passed to
     * setBallThrows, so writing into its elements changes this object, and it is null until set.
     */
    private BallThrow[] BallThrows;
    private GameStats Stats;

    /**
     * completed is independent of LastFrame; reaching any frame number does not set it, so it
     * changes only through setCompleted.
     */
    private boolean completed;

    public int getLastFrame() {
        return LastFrame;
    }

    public void setLastFrame(int lastFrame) {
        LastFrame = lastFrame;
    }

    public int getGameScore() {
        return GameScore;
    }

    public void setGameScore(int gameScore) {
        GameScore = gameScore;
    }

    public BallThrow[] getBallThrows() {
        return BallThrows;
    }

    public void setBallThrows(BallThrow[] ballThrows) {
        BallThrows = ballThrows;
    }

    public GameStats getStats() {
        return Stats;
    }

    public void setStats(GameStats stats) {
        Stats = stats;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Flat row for a series listing: each field is set on its own, and gameCount and seriesPinfall
     * are stored values, not computed from any games.
     */
    public static class GetSeriesResponseItem {
        private int userRegistrationId;
        private int bowlingAlleyId;
        private String bowlingAlleyName;
        private int laneNumber;
        private int positionNumber;
        private boolean isAutomated;
        private int status;
        private Date registrationTime;
        private int gameCount;
        private int seriesPinfall;

        public int getUserRegistrationId() {
            return userRegistrationId;
        }

        public void setUserRegistrationId(int userRegistrationId) {
            this.userRegistrationId = userRegistrationId;
        }

        public int getBowlingAlleyId() {
            return bowlingAlleyId;
        }

        public void setBowlingAlleyId(int bowlingAlleyId) {
            this.bowlingAlleyId = bowlingAlleyId;
        }

        public String getBowlingAlleyName() {
            return bowlingAlleyName;
        }

        public void setBowlingAlleyName(String bowlingAlleyName) {
            this.bowlingAlleyName = bowlingAlleyName;
        }

        public int getLaneNumber() {
            return laneNumber;
        }

        public void setLaneNumber(int laneNumber) {
            this.laneNumber = laneNumber;
        }

        public int getPositionNumber() {
            return positionNumber;
        }

        public void setPositionNumber(int positionNumber) {
            this.positionNumber = positionNumber;
        }

        public boolean isAutomated() {
            return isAutomated;
        }

        /**
         * The getter is isAutomated and the setter setAutomated, so bean-style tools see a
         * property named automated rather than isAutomated.
         */
        public void setAutomated(boolean automated) {
            isAutomated = automated;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public Date getRegistrationTime() {
            return registrationTime;
        }

        public void setRegistrationTime(Date registrationTime) {
            this.registrationTime = registrationTime;
        }

        public int getGameCount() {
            return gameCount;
        }

        public void setGameCount(int gameCount) {
            this.gameCount = gameCount;
        }

        public int getSeriesPinfall() {
            return seriesPinfall;
        }

        public void setSeriesPinfall(int seriesPinfall) {
            this.seriesPinfall = seriesPinfall;
        }

    }


    public static class CompletionRequest {
        /**
         * Boxed Integer, so the id may be null; unboxing a null value to int throws
         * NullPointerException.
         */
        private Integer userRegistrationId;

        public CompletionRequest(Integer userRegistrationId) {
            this.userRegistrationId = userRegistrationId;
        }

        public Integer getUserRegistrationId() {
            return userRegistrationId;
        }

        public void setUserRegistrationId(Integer userRegistrationId) {
            this.userRegistrationId = userRegistrationId;
        }

    }

    public static class CompletionResponse {
        private String empty;
    }
}
