package com.privotra.app.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Registers a bowler for a game on a lane. RolltechGson writes it through
 * SerializerForUserRegistrationRequest, which needs challenges to be non-null.
 */
public class UserRegistrationRequest {
    private int bowlingAlleyId;
    private int laneNumber;
    private int positionNumber;
    /**
     * Gson keys this field as "isAutomated".
     */
    private boolean isAutomated;
    /**
     * 0 for a manual game, which has no lane game yet.
     */
    private int gameId;
    /**
     * Boxed so it stays null until setLeagueId is called; Gson then leaves the key out.
     */
    private Integer leagueId;
    private ArrayList<Challenge> challenges;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public UserRegistrationRequest(int bowlingAlleyId, int laneNumber, int positionNumber, boolean isAutomated,
                                   int gameId, ArrayList<Challenge> challenges) {
        this.bowlingAlleyId = bowlingAlleyId;
        this.laneNumber = laneNumber;
        this.positionNumber = positionNumber;
        this.isAutomated = isAutomated;
        this.gameId = gameId;
        this.challenges = challenges;
    }

    public void setLeagueId(int leagueId) {
        this.leagueId = leagueId;
    }

    public ArrayList<Challenge> getChallenges() {
        return challenges;
    }

    /**
     * A challenge sent with a registration: a new one names only the opponent in challengerId,
     * while accepting an existing one also carries its challengeId. Parcelable for
     * getParcelableArrayListExtra and Serializable because GameInfo holds a list of them.
     */
    public static class Challenge implements Parcelable, Serializable {
        private String challengeType;
        private int challengerId;
        /**
         * 0 for a new challenge.
         */
        private int challengeId;

        public Challenge(String challengeType, int challengerId) {
            this.challengeType = challengeType;
            this.challengerId = challengerId;
        }

        public Challenge(String challengeType, int challengerId, int challengeId) {
            this.challengeType = challengeType;
            this.challengerId = challengerId;
            this.challengeId = challengeId;
        }

        protected Challenge(Parcel in) {
            challengeType = in.readString();
            challengerId = in.readInt();
            challengeId = in.readInt();
        }

        public int getChallengerId() {
            return challengerId;
        }

        public int getChallengeId() {
            return challengeId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the fields in the order the Parcel constructor reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(challengeType);
            dest.writeInt(challengerId);
            dest.writeInt(challengeId);
        }

        public static final Creator<Challenge> CREATOR = new Creator<Challenge>() {
            @Override
            public Challenge createFromParcel(Parcel in) {
                return new Challenge(in);
            }

            @Override
            public Challenge[] newArray(int size) {
                return new Challenge[size];
            }
        };
    }
}
