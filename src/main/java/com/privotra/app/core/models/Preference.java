package com.privotra.app.core.models;

/**
 * A bowler preference as the preference list calls send it. No caller reads or fills one; the
 * single-preference calls use PreferenceItem.
 */
public class Preference {

    public static class PreferenceResponse {
        /**
         * No accessors are declared, so this field is reachable only by reflection.
         */
        private String empty;
    }
}
