package com.privotra.app.core.models;

/**
 * The value of one named preference, as text. The pin-leave preference uses "true" and "false".
 */
public class PreferenceItem {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
