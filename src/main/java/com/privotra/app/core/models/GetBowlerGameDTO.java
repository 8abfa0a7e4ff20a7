/*
 * Bundles one game's lane details, timing, flags, two arrays of wrapped throws, its stats and its
 * event for a single bowler view. Both throw arrays use the nested wrapper, which holds one
 * BallThrow each; the class never fills one array from the other or checks their lengths. eventId
 * and the event object are separate fields, so setting one leaves the other as it was.
 */
package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

public class GetBowlerGameDTO implements Serializable {
    private int gameId;
    private int laneNumber;
    private int bowlingAlleyId;
    private int totalPlayers;
    private Date startTime;
    /**
     * endTime is a reference that stays null until set; nothing here orders it after startTime.
     */
    private Date endTime;
    /**
     * The field is isAutomated but the accessors are isAutomated and setAutomated, so bean-style
     * mapping sees a property named automated.
     */
    private boolean isAutomated;
    private int eventId;
    private boolean canBeEdited;
    /**
     * Arrays are returned as the same reference that was stored, so callers that write into them
     * change this object.
     */
    private GetBowlerGameThrowsDTO[] ballThrows;
    private GetBowlerGameThrowsDTO[] bowlerBallThrows;
    private GameStats stats;
    private Event event;


    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getLaneNumber() {
        return laneNumber;
    }

    public void setLaneNumber(int laneNumber) {
        this.laneNumber = laneNumber;
    }

    public int getBowlingAlleyId() {
        return bowlingAlleyId;
    }

    public void setBowlingAlleyId(int bowlingAlleyId) {
        this.bowlingAlleyId = bowlingAlleyId;
    }

    public int getTotalPlayers() {
        return totalPlayers;
    }

    public void setTotalPlayers(int totalPlayers) {
        this.totalPlayers = totalPlayers;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isAutomated() {
        return isAutomated;
    }

    public void setAutomated(boolean automated) {
        isAutomated = automated;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public boolean isCanBeEdited() {
        return canBeEdited;
    }

    public void setCanBeEdited(boolean canBeEdited) {
        this.canBeEdited = canBeEdited;
    }

    public GetBowlerGameThrowsDTO[] getBallThrows() {
        return ballThrows;
    }

    public void setBallThrows(GetBowlerGameThrowsDTO[] ballThrows) {
        this.ballThrows = ballThrows;
    }

    public GetBowlerGameThrowsDTO[] getBowlerBallThrows() {
        return bowlerBallThrows;
    }

    public void setBowlerBallThrows(GetBowlerGameThrowsDTO[] bowlerBallThrows) {
        this.bowlerBallThrows = bowlerBallThrows;
    }

    public GameStats getStats() {
        return stats;
    }

    public void setStats(GameStats stats) {
        this.stats = stats;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Each element wraps exactly one BallThrow, null until setBallThrow is called.
     */
    public static class GetBowlerGameThrowsDTO implements Serializable {
        private BallThrow ballThrow;

        public BallThrow getBallThrow() {
            return ballThrow;
        }

        public void setBallThrow(BallThrow ballThrow) {
            this.ballThrow = ballThrow;
        }

    }
}
