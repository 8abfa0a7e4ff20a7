/*
 * Holds the ids and flags that describe one game session, and fills them from an Android Intent's
 * extras under the public key constants. The no-argument constructor and loadFromIntent both use
 * -1 for an unset int id. That lets isComplete tell whether the center, game, lane, position and
 * registration ids have all been supplied. The Intent constructor also restores the empty-list
 * default for challenges when the extra is absent. centerType and prevGameId are never read from
 * an Intent and change only through their setters.
 */
package com.privotra.app.core.game;

import android.content.Intent;

import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.UserRegistrationRequest;

import java.io.Serializable;
import java.util.ArrayList;

public class GameInfo implements Serializable {

    /**
     * Each key names one extra that loadFromIntent reads; code that builds the Intent must use the
     * same constants, or the matching field falls back to its default.
     */
    public static final String CENTER_ID_KEY = "CENTER_ID_KEY";
    public static final String GAME_ID_KEY = "GAME_ID_KEY";
    public static final String CENTER_NAME_KEY = "CENTER_NAME_KEY";
    public static final String REGISTRATION_ID_KEY = "REGISTRATION_ID_KEY";
    public static final String BOWLER_KEY = "BOWLER_KEY";
    public static final String LANE_NUMBER_KEY = "LANE_NUMBER_KEY";
    public static final String POSITION_KEY = "POSITION_KEY";
    public static final String MANUAL_GAME_KEY = "MANUAL_GAME_KEY";
    public static final String WATCH_GAME_KEY = "WATCH_GAME_KEY";
    public static final String WATCH_GAME_NAME_KEY = "WATCH_GAME_NAME_KEY";
    public static final String CHALLENGES_KEY = "CHALLENGES_KEY";
    public static final String LEAGUE_KEY = "LEAGUE_KEY";
    public static final String CONTEST_KEY = "CONTEST_KEY";

    private Bowler bowler;
    private int centerId;
    private int gameId;
    private int registrationId;
    private int laneNumber;
    private int position;
    /**
     * Not part of loadFromIntent, so it stays 0 unless setPrevGameId is called.
     */
    private int prevGameId;
    private int leagueId;
    private String centerName;
    /**
     * Not part of loadFromIntent, so it stays null unless setCenterType is called.
     */
    private String centerType;
    private boolean manualGame;
    private boolean watchGame;
    private String watchingName;
    private ArrayList<UserRegistrationRequest.Challenge> challenges;
    /**
     * Null whenever the Intent carries no CONTEST_KEY array.
     */
    private String[] contestIds;

    /**
     * -1 marks each id as unset, which is what isComplete tests. A leagueId of 0 means no league;
     * ManualGameManager only sends a league when it is non-zero. challenges starts empty, as for
     * the Intent constructor.
     */
    public GameInfo() {
        registrationId = -1;
        gameId = -1;
        centerId = -1;
        position = -1;
        laneNumber = -1;
        leagueId = 0;
        challenges = new ArrayList<>();
    }

    /**
     * loadFromIntent overwrites challenges with whatever getParcelableArrayListExtra returns,
     * which is null when CHALLENGES_KEY is missing; the check below puts back the non-null empty
     * list that the no-argument constructor also gives.
     */
    public GameInfo(Intent extras) {
        loadFromIntent(extras);

        if (challenges == null) {
            challenges = new ArrayList<>();
        }
    }

    public static GameInfo createFromIntent(Intent intent) {
        return new GameInfo(intent);
    }

    /**
     * Overwrites thirteen fields, whether or not each extra is present. A missing int extra
     * becomes -1, except leagueId, which becomes 0. A missing object extra becomes null. Calling
     * this directly on an existing instance can therefore leave challenges null, since only the
     * Intent constructor repairs it.
     */
    public void loadFromIntent(Intent args) {
        bowler = (Bowler) args.getSerializableExtra(BOWLER_KEY);
        centerId = args.getIntExtra(CENTER_ID_KEY, -1);
        centerName = args.getStringExtra(CENTER_NAME_KEY);
        gameId = args.getIntExtra(GAME_ID_KEY, -1);
        laneNumber = args.getIntExtra(LANE_NUMBER_KEY, -1);
        position = args.getIntExtra(POSITION_KEY, -1);
        registrationId = args.getIntExtra(REGISTRATION_ID_KEY, -1);
        watchingName = args.getStringExtra(WATCH_GAME_NAME_KEY);
        // Challenges travel as a Parcelable list, while the bowler travels as a Serializable
        // extra.
        challenges = args.getParcelableArrayListExtra(CHALLENGES_KEY);
        leagueId = args.getIntExtra(LEAGUE_KEY, 0);
        watchGame = args.getBooleanExtra(WATCH_GAME_KEY, false);
        // Unlike watchGame, this defaults to true, so an Intent with neither flag describes a
        // manual game that is not watched.
        manualGame = args.getBooleanExtra(MANUAL_GAME_KEY, true);
        contestIds = args.getStringArrayExtra(CONTEST_KEY);
    }

    /**
     * Checks only the five ids against -1, so 0 counts as set, and bowler and leagueId are not
     * checked. Example: an Intent with center 5, game 10, lane 3 and position 2 but no
     * REGISTRATION_ID_KEY leaves registrationId at -1, so the result is false.
     */
    public boolean isComplete() {
        return centerId != -1 &&
                gameId != -1 &&
                laneNumber != -1 &&
                position != -1 &&
                registrationId != -1;
    }

    public int getCenterId() {
        return centerId;
    }

    public void setCenterId(int centerId) {
        this.centerId = centerId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(int registrationId) {
        this.registrationId = registrationId;
    }

    public int getLeagueId() {
        return leagueId;
    }

    public void setLeagueId(int leagueId) {
        this.leagueId = leagueId;
    }

    public int getLaneNumber() {
        return laneNumber;
    }

    public void setLaneNumber(int laneNumber) {
        this.laneNumber = laneNumber;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getCenterName() {
        return centerName;
    }

    public void setCenterName(String centerName) {
        this.centerName = centerName;
    }

    public String getWatchingName() {
        return watchingName;
    }

    public void setWatchingName(String watchingName) {
        this.watchingName = watchingName;
    }

    public boolean isManualGame() {
        return manualGame;
    }

    public void setManualGame(boolean manualGame) {
        this.manualGame = manualGame;
    }

    public int getPrevGameId() {
        return prevGameId;
    }

    public void setPrevGameId(int prevGameId) {
        this.prevGameId = prevGameId;
    }

    public Bowler getBowler() {
        return bowler;
    }

    public void setBowler(Bowler bowler) {
        this.bowler = bowler;
    }

    public boolean isWatchGame() {
        return watchGame;
    }

    public void setWatchGame(boolean watchGame) {
        this.watchGame = watchGame;
    }

    public ArrayList<UserRegistrationRequest.Challenge> getChallenges() {
        return challenges;
    }

    public void setChallenges(ArrayList<UserRegistrationRequest.Challenge> challenges) {
        this.challenges = challenges;
    }

    public String getCenterType() {
        return centerType;
    }

    public void setCenterType(String centerType) {
        this.centerType = centerType;
    }

    public String[] getContestIds() {
        return contestIds;
    }

    public void setContestIds(String[] contestIds) {
        this.contestIds = contestIds;
    }
}
