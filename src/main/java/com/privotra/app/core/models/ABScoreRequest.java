package com.privotra.app.core.models;

/**
 * Body of a contest entry: where the games were bowled, their scores, and a scorecard photo.
 */
public class ABScoreRequest {
    private int centerId;
    private int leagueId;
    private int lane;
    private int position;
    private Integer[] games;
    private PhotoData[] photos;
    private String[] contestIds;

    public void setCenterId(int centerId) {
        this.centerId = centerId;
    }

    public void setLeagueId(int leagueId) {
        this.leagueId = leagueId;
    }

    public void setLane(int lane) {
        this.lane = lane;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setGames(Integer[] games) {
        this.games = games;
    }

    public void setPhotos(PhotoData[] photos) {
        this.photos = photos;
    }

    public void setContestIds(String[] contestIds) {
        this.contestIds = contestIds;
    }

    /**
     * One photo: file name, MIME type and the image as Base64 text.
     */
    public static class PhotoData {
        private String name;
        private String type;
        private String data;

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}
