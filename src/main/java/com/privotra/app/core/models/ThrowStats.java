package com.privotra.app.core.models;

/**
 * How often one pin leave is converted. type is "BOWLER" for the bowler's own figure; any other
 * value is a comparison figure.
 */
public class ThrowStats {
    private String type;
    private String pinLeaveName;
    /**
     * A whole percentage, 0 to 100.
     */
    private int percentConverting;

    public String getType() {
        return type;
    }

    /**
     * Null when the leave has no name.
     */
    public String getPinLeaveName() {
        return pinLeaveName;
    }

    public int getPercentConverting() {
        return percentConverting;
    }
}
