/*
 * Holds a result built only by deserialization, since it has no setters or constructor; every
 * field is read back through its getter.
 */
package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A finished challenge seen from the requesting bowler. The bowler* fields are that bowler's
 * game, the challenger* fields the opponent's. win and tie are set independently; callers test
 * win first.
 */
public class ChallengeResult implements Serializable {
    /**
     * Unlike Challenge, this carries no challenge id, only the opponent's id.
     */
    private int challengerId;
    private String challengerName;
    private String challengeType;
    private Date challengeDate;
    private boolean win;
    /**
     * False when absent, so a loss reads as both win and tie false.
     */
    private boolean tie;
    /**
     * The center name as free text, not a Center object; null when the source leaves it out.
     */
    private String bowlerGameCenter;
    /**
     * The counts and scores are ints, so a value the source omits reads as 0, the same as a real
     * zero.
     */
    private int bowlerStrikes;
    private int bowlerSpares;
    private int bowlerScore;
    private String challengerGameCenter;
    private int challengerStrikes;
    private int challengerSpares;
    private int challengerScore;

    public int getChallengerId() {
        return challengerId;
    }

    public String getChallengerName() {
        return challengerName;
    }

    public String getChallengeType() {
        return challengeType;
    }

    public Date getChallengeDate() {
        return challengeDate;
    }

    public boolean isWin() {
        return win;
    }

    public boolean isTie() {
        return tie;
    }

    public String getBowlerGameCenter() {
        return bowlerGameCenter;
    }

    public int getBowlerStrikes() {
        return bowlerStrikes;
    }

    public int getBowlerSpares() {
        return bowlerSpares;
    }

    public int getBowlerScore() {
        return bowlerScore;
    }

    public String getChallengerGameCenter() {
        return challengerGameCenter;
    }

    public int getChallengerStrikes() {
        return challengerStrikes;
    }

    public int getChallengerSpares() {
        return challengerSpares;
    }

    public int getChallengerScore() {
        return challengerScore;
    }
}
