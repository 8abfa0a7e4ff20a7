package com.privotra.app.core.models;

/**
 * The contests a game is entered in, with their state after a score submission.
 */
public class ABGameContestResponse {
    private Contest[] contests;

    /**
     * Entries may be null.
     */
    public Contest[] getContests() {
        return contests;
    }

    /**
     * One contest of the game. scores holds the game scores the contest has counted so far.
     */
    public static class Contest {
        private String id;
        private boolean inProgress;
        private Integer[] scores;

        public String getId() {
            return id;
        }

        public boolean getInProgress() {
            return inProgress;
        }

        public Integer[] getScores() {
            return scores;
        }
    }
}
