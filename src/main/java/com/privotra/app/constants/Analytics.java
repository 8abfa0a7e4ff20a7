/*
 * Central catalogue of analytics names. Each Event constant holds a display string built at class
 * load by the static section and subsection helpers, which join a section name and an action with
 * " : ", so LOGIN_START carries "Login : Started". getByName maps such a string back to its
 * constant, and Screen lists section names alone. PropertiesBuilder collects the key/value pairs
 * sent with an event into a java.util.Properties, as GCMService does when it passes a "type" entry
 * with NOTIFICATION_SHOWN.
 */
package com.privotra.app.constants;

import java.util.Map;
import java.util.Properties;

public class Analytics {

    ////////////////////////////////////////////////////////////////
    ///// EVENT NAMING CONSTANTS AND HELPER METHODS
    ////////////////////////////////////////////////////////////////
    //define some constants for event naming -- with this, we should ALWAYS reference the log/track through one of the constants below
    public static final String PREFIX = "";
    /**
     * The two-argument subsection overloads put this between section and action. section passes
     * PREFIX instead, which is empty, so a section name stays unchanged.
     */
    public static final String SEPARATOR = " : ";
    public static final String START = "Started";
    public static final String PAUSE = "Paused";
    public static final String RESUME = "Resumed";
    public static final String STOP = "Stopped";
    public static final String ERROR = "Error";
    public static final String DELETE = "Deleted";
    public static final String SELECTION = "Selected";
    public static final String SAVE = "Saved";
    public static final String FAILED = "Failed";
    public static final String RESET = "Reset";
    public static final String LOW_MEMORY = "Hit Low Memory";
    public static final String COMPLETE = "Completed";
    public static final String CANCEL = "Cancel";
    public static final String CONTINUE = "Continued";
    public static final String STATS = "Requested Stats";
    public static final String ACCEPT = "Accepted";
    public static final String REJECT = "Rejected";
    public static final String CREATE = "Created";
    /**
     * Event has no FORGOT constant, so inside Event the name FORGOT resolves to this string, which
     * LOGIN_FORGOT uses.
     */
    public static final String FORGOT = "Forgot";
    public static final String OPEN = "Opened";
    public static final String UNKNOWN = "Unknown";
    public static final String LOGIN = "Login";
    public static final String LOGOUT = "Logout";
    public static final String SIGNUP = "Sign Up";
    public static final String UPGRADE = "Upgrade";
    public static final String UPGRADE_PAYWALL = "UpgradePaywall : ";
    public static final String GAME = "Game";
    public static final String PROFILE = "Profile";
    public static final String CENTER = "Center";
    public static final String CHALLENGE = "Challenge";
    public static final String LEAGUE = "Leagues";
    public static final String EVENTS = "Events";
    public static final String NOTIFICATION = "Notifications";
    public static final String LIVE = "Live";
    public static final String AD_IMPRESSION = "Ad Impression";
    public static final String ACTION_BOWLING = "Action Bowling";
    public static final String MORE = "More";

    /**
     * suppport for defining enums to keep track of global event name
     * construction
     */
    public static enum Event {

        ////general/default
        START("Started"),
        PAUSE("Paused"),
        RESUME("Resumed"),
        STOP("Stopped"),
        ERROR("Error"),
        DELETE("Deleted"),
        SELECTION("Selected"),
        SAVE("Saved"),
        FAILED("Failed"),
        RESET("Reset"),
        LOW_MEMORY("Hit Low Memory"),
        COMPLETE("Completed"),
        CANCEL("Cancel"),
        CONTINUE("Continued"),
        STATS("Requested Stats"),
        ACCEPT("Accepted"),
        REJECT("Rejected"),
        CREATE("Created"),

        // LOGIN
        // when we're on the login page
        LOGIN(section("Login")),
        /**
         * Inside Event the simple names LOGIN and START refer to Event constants, not to the outer
         * String fields, so this calls subsection(Event, Event) and yields "Login : Started". A
         * constant can be used in these arguments only after it is declared above.
         */
        LOGIN_START(subsection(LOGIN, START)),
        LOGIN_COMPLETE(subsection(LOGIN, COMPLETE)),
        LOGIN_FAILED(subsection(LOGIN, FAILED)),
        LOGIN_RESET(subsection(LOGIN, RESET)),
        /**
         * FORGOT is the outer string here, so this uses subsection(Event, String) and yields
         * "Login : Forgot".
         */
        LOGIN_FORGOT(subsection(LOGIN, FORGOT)),

        // LOGOUT
        LOGOUT(section("Logout")),

        // SIGN UP
        SIGNUP(section("Sign Up")),
        SIGNUP_STARTED(subsection(SIGNUP, START)),
        /**
         * A literal action string also goes through subsection(Event, String), giving "Sign Up :
         * User Picture Uploaded".
         */
        SIGNUP_PHOTO(subsection(SIGNUP, "User Picture Uploaded")),
        SIGNUP_PROMO_CODE(subsection(SIGNUP, "Promo Code Applied")),
        SIGNUP_COMPLETE(subsection(SIGNUP, COMPLETE)),

        // UPGRADE
        UPGRADE(section("Upgrade")),
        UPGRADE_STARTED(subsection(UPGRADE, START)),
        UPGRADE_COMPLETE(subsection(UPGRADE, COMPLETE)),
        UPGRADE_CANCELED(subsection(UPGRADE, CANCEL)),

        // UPGRADE PAYWALL STUFF
        UPGRADE_PAYWALL(section("UpgradePaywall : ")),
        UPGRADE_PAYWALL_SHOWN(subsection(UPGRADE_PAYWALL, "Shown")),
        UPGRADE_PAYWALL_ACCEPTED(subsection(UPGRADE_PAYWALL, ACCEPT)),

        // GAME
        // when the game activity is accessible
        GAME(section("Game")),
        GAME_OPEN(subsection(GAME, "Opened")),
        GAME_OPEN_AUTOMATED(subsection(GAME, "Opened Automated")),
        GAME_OPEN_MANUAL(subsection(GAME,"Opened Manual")),

        // gotta shoot these... pun intended
        GAME_START(subsection(GAME, START)),
        /**
         * START + " Automated" concatenates an Event with a string, which calls toString and so
         * uses its composed name. The action becomes "Started Automated" and the event "Game :
         * Started Automated".
         */
        GAME_START_AUTOMATED(subsection(GAME, START + " Automated")),
        GAME_START_MANUAL(subsection(GAME, START + " Manual")),
        /**
         * Yields "Game : Started Watch".
         */
        GAME_START_WATCH(subsection(GAME, START + " " + "Watch")),

        // and others...
        GAME_COMPLETE(subsection(GAME, COMPLETE)),
        GAME_CONTINUE(subsection(GAME, CONTINUE)),
        GAME_DELETE(subsection(GAME, DELETE)),

        // PROFILE
        // when we look at a profile (general view and more stats)
        PROFILE(section("Profile")),
        /**
         * Yields "Profile : Viewed Their Own"; the next constant yields "Profile : Viewed Someone
         * Else's".
         */
        PROFILE_ME(subsection(PROFILE, "Viewed Their Own")),
        PROFILE_OTHER(subsection(PROFILE, "Viewed Someone Else's")),

        // CENTER
        // when we interact with a center
        CENTER(section("Center")),
        CENTER_AUTO(subsection(CENTER, "Selected Automated")),
        CENTER_MANUAL(subsection(CENTER, "Selected Manual")),
        CENTER_SAVED(subsection(CENTER, SAVE)),

        // CHALLENGE
        CHALLENGE(section("Challenge")),
        CHALLENGE_START(subsection(CHALLENGE, START)),
        CHALLENGE_ACCEPTED(subsection(CHALLENGE, ACCEPT)),
        CHALLENGE_CREATED(subsection(CHALLENGE, CREATE)),
        CHALLENGE_REJECTED(subsection(CHALLENGE, REJECT)),
        CHALLENGE_COMPLETE(subsection(CHALLENGE, COMPLETE)),

        // LEAGUE
        LEAGUE(section("Leagues")),
        LEAGUE_SELECTED(subsection(LEAGUE, SELECTION)),
        LEAGUE_STATS(subsection(LEAGUE, STATS)),

        // EVENTS
        EVENTS(section("Events")),
        EVENTS_SELECTED(subsection(EVENTS, SELECTION)),
        EVENTS_STATS(subsection(EVENTS, STATS)),

        // NOTIFICATION
        NOTIFICATION(section("Notifications")),
        NOTIFICATION_RECEIVED(subsection(NOTIFICATION, "Received")),
        /**
         * Yields "Notifications : Shown", the event GCMService records for each notification it
         * posts.
         */
        NOTIFICATION_SHOWN(subsection(NOTIFICATION, "Shown")),

        // LIVE
        LIVE(section("Live")),
        LIVE_SCORES(subsection(LIVE, "Scores")),
        LIVE_LEADERBOARDS(subsection(LIVE, "Leaderboards")),
        LIVE_EVENTS(subsection(LIVE, "Events")),

        // advert
        AD_IMPRESSION(section("Ad Impression")),
        /**
         * Yields "Ad Impression : Lane Background".
         */
        AD_IMPRESSION_LANE_BACKGROUND(subsection(AD_IMPRESSION, "Lane Background")),

        // action bowling
        ACTION_BOWLING(section("Action Bowling")),
        ACTION_BOWLING_CONTEST(subsection(ACTION_BOWLING, "Contest")),

        // MORE
        MORE(section("More")),
        MORE_MY_GAMES(subsection(MORE, "My Games")),
        MORE_GO_PRO(subsection(MORE, "Go Pro")),
        MORE_HELP(subsection(MORE, "Help")),
        MORE_SHOP(subsection(MORE, "Shop")),
        MORE_PROMO_CODE(subsection(MORE, "Promo Code")),
        MORE_BOWLMOR_TC(subsection(MORE, "Bowlmor T&C")),

        //for any case in which events are not defined
        UNKNOWN("Unknown");

        /**
         * Holds the composed display string. This public field is separate from Enum.name(), which
         * still returns the constant's identifier, such as LOGIN_START.
         */
        public String name;

        Event(String m) {
            name = m;
        }

        /**
         * Returns the first constant, in declaration order, whose composed name equals the
         * argument; "Login : Started" gives LOGIN_START. When nothing matches, including a null
         * argument, it returns UNKNOWN.
         */
        public static Event getByName(String name) {
            for (Event e : Event.values()) {
                if (e.name.equals(name)) {
                    return e;
                }
            }

            return Event.UNKNOWN;
        }

        /**
         * Printing or concatenating an Event yields its composed name, and the GAME_START_*
         * constants rely on this.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    ////////////////////////////////////////////////////////////
    // WORK WITH POSSIBLE SCREENS
    ////////////////////////////////////////////////////////////
    //if we have specific tags for area that we can put data into, do it here:
    public static enum Screen {
        // LOGIN
        // when we're on the login page
        LOGIN("Login"),

        // LOGOUT
        LOGOUT("Logout"),

        // SIGN UP
        SIGNUP("Sign Up"),

        // GAME
        // when the game activity is accessible
        GAME("Game"),

        // PROFILE
        // when we look at a profile (general view and more stats)
        PROFILE("Profile"),

        // CENTER
        // when we interact with a center
        CENTER("Center"),

        // CHALLENGE
        CHALLENGE("Challenge"),

        // LEAGUE
        LEAGUE("Leagues"),

        // EVENTS
        EVENTS("Events"),

        // NOTIFICATIONS
        NOTIFICATION("Notifications"),

        // LIVE
        LIVE("Live"),

        // MORE
        MORE("More"),

        // action bowling
        ACTION_BOWLING("Action Bowling");

        public String name;

        Screen(String name) {
            this.name = name;
        }

        /**
         * Matches exactly, like Event.getByName, but returns null rather than a fallback when
         * nothing matches, so callers must check the result.
         */
        public static Screen byName(String name) {
            for(Screen s : Screen.values()) {
                if(s.name.equals(name)) {
                    return s;
                }
            }

            return null;
        }
    }

    ////////////////////////////////////////////////////////////
    // PROPERTIES BUILDER -- NORMALIZE THE DATA THAT GETS PASSED
    // AS PART OF AN ANALYTICS EVENT
    ////////////////////////////////////////////////////////////
    public static class PropertiesBuilder
    {
        /**
         * build returns this object itself, not a copy, so puts made after build still show up in
         * it.
         */
        private Properties p;

        public static PropertiesBuilder newInstance() {
            return new PropertiesBuilder();
        }

        public PropertiesBuilder() {
            p = new Properties();
        }

        /**
         * Wraps the given object instead of copying it, so every put and putAll writes straight
         * into the caller's Properties.
         */
        public PropertiesBuilder(Properties extant) {
            p = extant;
        }

        /**
         * A pair with a null key or value is skipped without error, since Properties extends
         * Hashtable, which throws NullPointerException on null. Returns this for chaining.
         */
        public PropertiesBuilder put(Object key, Object value) {
            if (key != null && value != null) {
                p.put(key, value);
            }

            return this;
        }

        /**
         * Copies the map's entries without the null check that put applies, so a null key or value
         * in the map makes Hashtable throw NullPointerException.
         */
        public PropertiesBuilder putAll(Map<Object, Object> properties) {
            p.putAll(properties);
            return this;
        }

        public Properties build() {
            return p;
        }
    }

    ////////////////////////////////////////////////////////////
    // METHODS TO CONSTRUCT EVENT AND SCREEN NAMES
    ////////////////////////////////////////////////////////////
    //"Section"
    public static String section(String section)
    {
        // With PREFIX empty, section("Login") becomes "" + "" + "Login", which is just "Login".
        return subsection(PREFIX, section, PREFIX);
    }

    //"Section : Subsection"
    public static String subsection(String section, String subsection)
    {
        return subsection(section, subsection, SEPARATOR);
    }

    //"Section : Subsection"
    public static String subsection(String section, Event subsection)
    {
        // Takes the Event's composed name field, so an Event used as the action adds its full
        // string.
        return subsection(section, subsection.name, SEPARATOR);
    }

    //"Section : Subsection"
    public static String subsection(Event section, Event subsection)
    {
        // With both arguments Events, their composed names are joined: LOGIN and START give "Login
        // : Started".
        return subsection(section.name, subsection.name, SEPARATOR);
    }

    //"Section : Subsection"
    public static String subsection(Event section, String subsection)
    {
        return subsection(section.name, subsection, SEPARATOR);
    }

    //"Section : Subsection" helper
    public static String subsection(String section, String subsection, String separator)
    {
        // Every overload ends here with plain concatenation, so a null part appears as the text
        // "null".
        return section + separator + subsection;
    }
}
