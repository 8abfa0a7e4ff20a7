/*
 * Plain record of one league: ids, name, team count, games per week, an identification string, a
 * schedule string and creation date. Accessors store and return values unchanged, so numberOfTeams
 * and gamesPerWeek can hold 0 or negative numbers, and the schedule is kept as a single opaque
 * string with no parsing.
 */
package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

public class League implements Serializable {
    private int leagueId;
    private int bowlingAlleyId;
    private String leagueName;
    private int numberOfTeams;
    private int gamesPerWeek;
    private String usbcIdentification;
    private String schedule;
    /**
     * dateCreated is returned as the same Date reference, so changing the returned object changes
     * this league, and it is null until set.
     */
    private Date dateCreated;

    public int getLeagueId() {
        return leagueId;
    }

    public void setLeagueId(int leagueId) {
        this.leagueId = leagueId;
    }

    public int getBowlingAlleyId() {
        return bowlingAlleyId;
    }

    public void setBowlingAlleyId(int bowlingAlleyId) {
        this.bowlingAlleyId = bowlingAlleyId;
    }

    public String getLeagueName() {
        return leagueName;
    }

    public void setLeagueName(String leagueName) {
        this.leagueName = leagueName;
    }

    public int getNumberOfTeams() {
        return numberOfTeams;
    }

    public void setNumberOfTeams(int numberOfTeams) {
        this.numberOfTeams = numberOfTeams;
    }

    public int getGamesPerWeek() {
        return gamesPerWeek;
    }

    public void setGamesPerWeek(int gamesPerWeek) {
        this.gamesPerWeek = gamesPerWeek;
    }

    public String getUsbcIdentification() {
        return usbcIdentification;
    }

    public void setUsbcIdentification(String usbcIdentification) {
        this.usbcIdentification = usbcIdentification;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
