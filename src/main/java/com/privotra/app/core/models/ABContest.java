package com.privotra.app.core.models;

import java.io.Serializable;

/**
 * A contest a bowler can enter. Passed between screens as a Serializable array.
 */
public class ABContest implements Serializable {
    private String id;
    private String name;
    private int entries;
    /**
     * Shown after a dollar sign as it arrives.
     */
    private String prizeFund;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getEntries() {
        return entries;
    }

    public String getPrizeFund() {
        return prizeFund;
    }
}
