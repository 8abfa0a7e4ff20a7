/*
 * Holds one lane's game id, lane number, player count, start time, flags and position summaries,
 * all as object references. Every numeric and boolean field is boxed, so an unset value is null
 * rather than 0 or false, and assigning a getter's result to an int or boolean throws
 * NullPointerException.
 */
package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

public class Lane implements Serializable {
    private Integer gameId;
    private Integer laneNumber;
    private Integer bowlingAlleyId;
    private Integer totalPlayers;
    private Date startTime;
    /**
     * The accessors keep the Is prefix (getIsAutomated, setIsAutomated), unlike the other models,
     * so bean-style tools see a property named isAutomated.
     */
    private Boolean isAutomated;
    private Boolean canBeEdited;
    /**
     * The positions array is kept by reference and is null until set.
     */
    private Position[] positionSummaries;

    public Position[] getPositionSummaries() {
        return positionSummaries;
    }

    public void setPositionSummaries(Position[] positionSummaries) {
        this.positionSummaries = positionSummaries;
    }

    public Integer getGameId() {
        return gameId;
    }

    public void setGameId(Integer gameId) {
        this.gameId = gameId;
    }

    public Integer getLaneNumber() {
        return laneNumber;
    }

    public void setLaneNumber(Integer laneNumber) {
        this.laneNumber = laneNumber;
    }

    public Integer getBowlingAlleyId() {
        return bowlingAlleyId;
    }

    public void setBowlingAlleyId(Integer bowlingAlleyId) {
        this.bowlingAlleyId = bowlingAlleyId;
    }

    public Integer getTotalPlayers() {
        return totalPlayers;
    }

    public void setTotalPlayers(Integer totalPlayers) {
        this.totalPlayers = totalPlayers;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Boolean getIsAutomated() {
        return isAutomated;
    }

    public void setIsAutomated(Boolean isAutomated) {
        this.isAutomated = isAutomated;
    }

    public Boolean getCanBeEdited() {
        return canBeEdited;
    }

    public void setCanBeEdited(Boolean canBeEdited) {
        this.canBeEdited = canBeEdited;
    }
}
