/*
 * Holds app-wide constants: challenge types, polling and timeout values, share-message templates,
 * a date pattern, button alpha levels and default page sizes.
 */
package com.privotra.app.constants;

public final class RolltechConstants {

    public static enum CHALLENGE_TYPE_LIST {
        CHALLENGE_TYPE_NONE,
        CHALLENGE_TYPE_HANDICAP,
        CHALLENGE_TYPE_SCRATCH,
        CHALLENGE_TYPE_INCOMING,
    }

    public static final int SCORE_POLLING_DELAY = 100;
    public static final int SCORE_POLLING_INTERVAL = 6000;
    public static final int STAT_POLLING_DELAY = 1000;

    /**
     * String.format fills this with an integer and then a string, and GENERIC_MSG takes the same
     * two arguments in the same order.
     */
    public final static String TWITTER_MSG = "I scored %d at %s using @lanescore #lovethelanes";

    public final static String TWITTER_CHALLENGE_RESULT_MSG = "I just %s in a challenge %s %s on @lanescore #goodgame #lovethelanes";

    public final static String GENERIC_MSG = "I just scored %d at %s using LaneScore!";



    public static final boolean ACTION_BOWLING_ENABLED = true;

    public static final String TWITTER_PACKAGE = "com.twitter.android";

    public static final int API_TIMEOUT = 30000;

    /**
     * The Z is quoted, so it is a literal character: the pattern writes no zone offset and expects
     * none when parsing.
     */
    public static final String DATE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSS'Z'";

    public static final int BUTTON_NORMAL_ALPHA = 255;
    /**
     * On the 0 to 255 alpha scale, 175 is about 69% opacity, against 255 for fully opaque.
     */
    public static final int BUTTON_GREY_ALPHA = 175;

    public static final int DEFAULT_TAKE_TINY = 25;
    public static final int DEFAULT_TAKE_SMALL = 100;
    public static final int DEFAULT_TAKE_MEDIUM = 250;
    public static final int DEFAULT_TAKE_LARGE = 2000;
}
