package com.privotra.app.core.models;

import java.io.Serializable;

/**
 * The contests open to the bowler. Passed to the contest picker as a Serializable.
 */
public class ABBowlerContests implements Serializable {
    private ABContest[] live;

    public ABContest[] getLive() {
        return live;
    }
}
