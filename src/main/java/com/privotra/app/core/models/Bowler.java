package com.privotra.app.core.models;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A bowler account as the API host returns it. Passed between screens in Intents and stored as
 * JSON by the SessionManager. Counts are ints, so values missing from the source read back as 0.
 */
public class Bowler implements Serializable {
    private int userId;
    private String userName;
    private String email;
    private String firstName;
    private String lastName;
    private String bio;
    private int averageScore;
    private int handicap;
    private int challengeWinCount;
    private int challengeLostCount;
    private int totalPoints;
    private int totalPointRedemptions;
    private League[] bowlersInLeague;
    /**
     * Transient, so neither Gson nor Java serialization writes it: it is never sent or stored.
     */
    private transient Bitmap profilePictureBitmap;

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * First and last name separated by a space, or the user name when both parts are null.
     */
    public String getDisplayName() {
        if (firstName == null && lastName == null) {
            return userName;
        }
        return firstName + " " + lastName;
    }

    public String getBio() {
        return bio;
    }

    public int getAverageScore() {
        return averageScore;
    }

    public int getHandicap() {
        return handicap;
    }

    public int getChallengeWinCount() {
        return challengeWinCount;
    }

    public int getChallengeLostCount() {
        return challengeLostCount;
    }

    /**
     * Points earned so far; the balance is this less getTotalPointRedemptions.
     */
    public int getTotalPoints() {
        return totalPoints;
    }

    public int getTotalPointRedemptions() {
        return totalPointRedemptions;
    }

    /**
     * The leagues the bowler belongs to. Null when the source has none.
     */
    public League[] getBowlersInLeague() {
        return bowlersInLeague;
    }

    /**
     * Null unless a picture is held in memory; callers then load it from the media host.
     */
    public Bitmap getProfilePictureBitmap() {
        return profilePictureBitmap;
    }

    /**
     * Body of a follow call: the id of the bowler to follow.
     */
    public static class FollowRequest {
        private int bowlerId;

        public FollowRequest(int bowlerId) {
            this.bowlerId = bowlerId;
        }
    }

    /**
     * Body of the account update call. Names and bio are sent with the email, so all four must
     * hold the values to keep.
     */
    public static class ChangeEmailRequest {
        private String firstName;
        private String lastName;
        private String bio;
        private String email;

        public ChangeEmailRequest(String firstName, String lastName, String bio, String email) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.bio = bio;
            this.email = email;
        }
    }

    /**
     * Body of the password change call. The old password must match the stored one.
     */
    public static class ChangePasswordRequest {
        private String oldPassword;
        private String newPassword;

        public ChangePasswordRequest(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }
    }
}
