package standin;

import com.privotra.app.core.models.BallThrow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ten-pin scoring of one bowler's throws in one game, keyed by one-based square: frames 1 to 9 use
 * squares 2f-1 and 2f, the tenth frame squares 19 to 21. A ball counts its squarePinLeave (the
 * pins it knocked down), or 0 when it was a foul. Also counts what the stats are made of.
 */
final class Scoring {

    /** Running total after each frame; null until the frame and its bonus balls are all known. */
    final Integer[] frameScores = new Integer[10];
    /** The last known running total. */
    int total;
    /** The last frame (1-based) with a ball in it, 0 for none. */
    int lastFrame;
    /** All balls of the tenth frame are in, so the game is over. */
    boolean tenthFilled;
    final Tally tally = new Tally();
    /** Per first-ball leave (standingPinsAsBinary): {times left, times converted}. */
    final Map<String, int[]> leaves = new HashMap<>();

    /** Counts summed over games. Percentages are made from these. */
    static final class Tally {
        int games;
        int pinfall;
        int high;
        int low;
        int frames;
        int strikes;
        int strikeChances;
        int spares;
        int spareChances;
        int singlePin;
        int singlePinChances;
        int multiPin;
        int multiPinChances;
        int splits;
        int splitChances;
        int opens;
        int openSplits;

        void add(Tally t) {
            low = games == 0 ? t.low : Math.min(low, t.low);
            high = Math.max(high, t.high);
            games += t.games;
            pinfall += t.pinfall;
            frames += t.frames;
            strikes += t.strikes;
            strikeChances += t.strikeChances;
            spares += t.spares;
            spareChances += t.spareChances;
            singlePin += t.singlePin;
            singlePinChances += t.singlePinChances;
            multiPin += t.multiPin;
            multiPinChances += t.multiPinChances;
            splits += t.splits;
            splitChances += t.splitChances;
            opens += t.opens;
            openSplits += t.openSplits;
        }

        static float pct(int part, int whole) {
            return whole == 0 ? 0f : Math.round(1000f * part / whole) / 10f;
        }

        float average() {
            return games == 0 ? 0f : Math.round(10f * pinfall / games) / 10f;
        }
    }

    Scoring(Map<Integer, BallThrow> t) {
        List<Integer> rolls = new ArrayList<>();
        int[] first = new int[10];
        boolean[] strike = new boolean[10];
        boolean[] spare = new boolean[10];
        boolean[] closed = new boolean[10];
        for (int f = 0; f < 10; f++) {
            first[f] = rolls.size();
            BallThrow a = t.get(2 * f + 1);
            if (a == null) {
                break;
            }
            lastFrame = f + 1;
            int pa = pins(a);
            rolls.add(pa);
            strike[f] = pa == 10;
            tally.strikeChances++;
            tally.strikes += strike[f] ? 1 : 0;
            BallThrow b = t.get(2 * f + 2);
            if (f < 9 && strike[f]) {
                closed[f] = true;
                continue;
            }
            if (b == null) {
                break;
            }
            int pb = pins(b);
            rolls.add(pb);
            if (!strike[f]) {
                spare[f] = pa + pb == 10;
                leave(a, spare[f]);
            }
            if (f == 9) {
                // after a strike the second ball meets a full rack again
                if (strike[f]) {
                    tally.strikeChances++;
                    tally.strikes += pb == 10 ? 1 : 0;
                }
                if (strike[f] || spare[f]) {
                    BallThrow c = t.get(21);
                    if (c == null) {
                        break;
                    }
                    int pc = pins(c);
                    rolls.add(pc);
                    if (spare[f] || pb == 10) {
                        tally.strikeChances++;
                        tally.strikes += pc == 10 ? 1 : 0;
                    }
                }
                tenthFilled = true;
            }
            closed[f] = true;
        }

        int running = 0;
        for (int f = 0; f < 10 && closed[f]; f++) {
            int balls = f == 9 ? rolls.size() - first[f] : strike[f] ? 3 : spare[f] ? 3 : 2;
            if (first[f] + balls > rolls.size()) {
                break;
            }
            for (int k = 0; k < balls; k++) {
                running += rolls.get(first[f] + k);
            }
            frameScores[f] = running;
            total = running;
            tally.frames++;
            if (!strike[f] && !spare[f]) {
                tally.opens++;
                tally.openSplits += isSplit(t.get(2 * f + 1).getStandingPinsAsBinary()) ? 1 : 0;
            }
        }
        tally.games = 1;
        tally.pinfall = total;
        tally.high = total;
        tally.low = total;
    }

    /** The frame (1-based) a one-based square belongs to. */
    static int frameOf(int square) {
        return square <= 18 ? (square + 1) / 2 : 10;
    }

    static int pins(BallThrow b) {
        return b.getFoul() ? 0 : Math.max(0, Math.min(10, b.getSquarePinLeave()));
    }

    /** Counts a first ball that left pins standing, and whether the next ball converted them. */
    private void leave(BallThrow first, boolean converted) {
        String standing = first.getStandingPinsAsBinary();
        int left = 10 - pins(first);
        tally.spareChances++;
        tally.spares += converted ? 1 : 0;
        if (left == 1) {
            tally.singlePinChances++;
            tally.singlePin += converted ? 1 : 0;
        } else {
            tally.multiPinChances++;
            tally.multiPin += converted ? 1 : 0;
        }
        if (isSplit(standing)) {
            tally.splitChances++;
            tally.splits += converted ? 1 : 0;
        }
        if (standing != null) {
            int[] counts = leaves.computeIfAbsent(standing, k -> new int[2]);
            counts[0]++;
            counts[1] += converted ? 1 : 0;
        }
    }

    /** Pins touching each pin (1 to 10) in the rack. */
    private static final int[][] NEIGHBOURS = {{}, {2, 3}, {1, 3, 4, 5}, {1, 2, 5, 6}, {2, 5, 7, 8}, {2, 3, 4, 6, 8, 9},
            {3, 5, 9, 10}, {4, 8}, {4, 5, 7, 9}, {5, 6, 8, 10}, {6, 9}};

    /**
     * A split: the head pin is down and the standing pins (as the app writes them, pin 10 first:
     * character i is pin 10-i, '1' standing) fall into more than one group of touching pins.
     */
    static boolean isSplit(String standing) {
        if (standing == null || standing.length() != 10 || standing.charAt(9) == '1') {
            return false;
        }
        boolean[] seen = new boolean[11];
        int groups = 0;
        for (int pin = 1; pin <= 10; pin++) {
            if (standing.charAt(10 - pin) == '1' && !seen[pin]) {
                groups++;
                mark(standing, pin, seen);
            }
        }
        return groups > 1;
    }

    private static void mark(String standing, int pin, boolean[] seen) {
        seen[pin] = true;
        for (int n : NEIGHBOURS[pin]) {
            if (standing.charAt(10 - n) == '1' && !seen[n]) {
                mark(standing, n, seen);
            }
        }
    }

    /**
     * The standing pins' numbers (the string has pin 10 first) joined by "-" ("7-10"), or null
     * when none stand.
     */
    static String leaveName(String standing) {
        StringBuilder name = new StringBuilder();
        for (int pin = 1; standing != null && standing.length() == 10 && pin <= 10; pin++) {
            if (standing.charAt(10 - pin) == '1') {
                name.append(name.length() > 0 ? "-" : "").append(pin);
            }
        }
        return name.length() == 0 ? null : name.toString();
    }
}
