package com.privotra.app.core.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A center event. It is passed to EventActivity as a Serializable extra.
 */
public class Event implements Serializable {
    private int id;
    private String eventName;
    private String eventLongDescription;
    private Date startTime;

    public int getId() {
        return id;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventLongDescription() {
        return eventLongDescription;
    }

    public Date getStartTime() {
        return startTime;
    }
}
