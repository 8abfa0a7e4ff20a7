package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

/**
 * An incoming challenge. Lists of these are passed between screens as Serializable extras.
 */
public class Challenge implements Serializable {
    private int challengeId;
    private int challengerId;
    private String challengerName;
    /**
     * Free text such as "Handicap" or "Scratch"; callers upper-case it for display.
     */
    private String challengeType;
    private Date challengeDate;

    public int getChallengeId() {
        return challengeId;
    }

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
}
