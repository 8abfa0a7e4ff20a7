package com.privotra.app.core.models;

import java.io.Serializable;

/**
 * A bowling center. It travels between screens as a Serializable extra and is also stored with
 * plain Gson as a recent center, so the field names are both the JSON keys and the stored keys.
 */
public class Center implements Serializable {
    private int centerId;
    private String name;
    private String address1;
    private String phone;
    /**
     * Free text naming the lane scoring system; AutoGameManager compares it with "Qubica".
     */
    private String providerType;
    /**
     * False when the source leaves it out, which hides automatic scoring for the center.
     */
    private boolean activated;

    public int getCenterId() {
        return centerId;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getPhone() {
        return phone;
    }

    public String getProviderType() {
        return providerType;
    }

    public boolean isActivated() {
        return activated;
    }
}
