package com.privotra.app.core.models;

import java.io.Serializable;

/**
 * The game running on a lane, and the game inside a GameSeries. It is passed to the confirmation
 * screen as a Serializable extra.
 */
public class Game implements Serializable {
    private int gameId;
    private int bowlingAlleyId;
    private int laneNumber;
    private int totalPlayers;
    /**
     * Kept as the text the server sends; callers parse it themselves. Unlike Lane, no Date
     * adapter applies to these two fields.
     */
    private String startTime;
    private String endTime;
    /**
     * Gson keys this field as "isAutomated", as in Lane and GetBowlerGameDTO.
     */
    private boolean isAutomated;
    private PositionSummary[] positionSummaries;

    public int getGameId() {
        return gameId;
    }

    /**
     * Same value as getGameId; both spellings have callers.
     */
    public int getGameID() {
        return gameId;
    }

    public int getBowlingAlleyId() {
        return bowlingAlleyId;
    }

    public int getLaneNumber() {
        return laneNumber;
    }

    public int getTotalPlayers() {
        return totalPlayers;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Null while the game is still running.
     */
    public String getEndTime() {
        return endTime;
    }

    public boolean isAutomated() {
        return isAutomated;
    }

    public PositionSummary[] getPositionSummaries() {
        return positionSummaries;
    }

    public static class CompletionRequest {
        private int gameId;

        public CompletionRequest(int gameId) {
            this.gameId = gameId;
        }
    }

    public static class CompletionResponse {
        /**
         * No accessors are declared, so this field is reachable only by reflection.
         */
        private String empty;
    }

    /**
     * A photo for a game, sent as base64 text in fileContent.
     */
    public static class PhotoUploadRequest {
        private String fileContent;
        private String mediaType;
        private int frameNumber;

        public void setFileContent(String fileContent) {
            this.fileContent = fileContent;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public void setFrameNumber(int frameNumber) {
            this.frameNumber = frameNumber;
        }
    }
}
