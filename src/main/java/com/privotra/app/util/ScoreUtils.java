package com.privotra.app.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.privotra.app.core.models.BallThrow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Squares 0 to 17 hold two rolls each for frames 0 to 8. Squares 18 to 20 hold the tenth frame.
 */
public class ScoreUtils {

    /**
     * Builds the throw for a square from the pin states after the throw and the throws on previous squares.
     *
     * @param ballThrows  Throws recorded so far, indexed by square
     * @param pinsKnocked Pin states after the throw (0 indexed)
     * @param square      Zero based square; squares 18 to 20 belong to the tenth frame
     * @param foul        Foul on this roll
     */
    public static BallThrow createThrow(BallThrow[] ballThrows, boolean[] pinsKnocked, int square, boolean foul) {
        // ballThrows must be indexable up to square - 1.
        BallThrow throwModel = new BallThrow();

        ArrayList<Boolean> pinDownOnSquare = new ArrayList<Boolean>();
        int pinLeaveOnSquare = 0;

        for (boolean aPinsKnocked : pinsKnocked) {
            pinDownOnSquare.add(aPinsKnocked);
            // Counts false entries. All ten false is what marks a strike or spare below.
            pinLeaveOnSquare += (aPinsKnocked) ? 0 : 1;
        }

        throwModel.setFrame(squareToFrame(square));
        throwModel.setSquare(square);
        throwModel.setFoul(foul);
        // Even squares up to 18 always count as a first roll. Square 19 does only after a strike on
        // 18, and square 20 only after a strike or spare on 19.
        throwModel.setFirstSquare(square <= 18 ? square % 2 == 0 : ballThrows[square - 1] != null && (ballThrows[square - 1].getIsStrike() || ballThrows[square - 1].getIsSpare()));

        if (throwModel.getFrame() != 9) {
            // If we were not on the first roll of a non-10th frame, then some of the standing pins were already knocked down
            if (square % 2 == 1 && pinLeaveOnSquare > 0 && ballThrows[square - 1] != null) {
                pinLeaveOnSquare = pinLeaveOnSquare - ballThrows[square - 1].getSquarePinLeave();
            }

            throwModel.setIsStrike(throwModel.getFirstSquare() && stateToString(pinsKnocked).equals("0000000000"));
            throwModel.setIsSpare(!throwModel.getFirstSquare() && stateToString(pinsKnocked).equals("0000000000"));
        } else {
            // After a strike or spare in the tenth the rack is reset, so nothing is subtracted.
            if (pinLeaveOnSquare > 0 && square > 18 && ballThrows[square - 1] != null && !ballThrows[square - 1].getIsSpare() && !ballThrows[square - 1].getIsStrike()) {
                pinLeaveOnSquare = pinLeaveOnSquare - ballThrows[square - 1].getSquarePinLeave();
            }
            // As in the other frames: all down is a strike on a first roll and a spare on any other,
            // so square 18 can never be a spare.
            throwModel.setIsStrike(throwModel.getFirstSquare() && stateToString(pinsKnocked).equals("0000000000"));
            throwModel.setIsSpare(!throwModel.getFirstSquare() && stateToString(pinsKnocked).equals("0000000000"));
        }

        throwModel.setPins(pinsKnocked);
        throwModel.setStandingPinsAsBinary(stateToString(pinsKnocked));
        throwModel.setSquarePinLeave(pinLeaveOnSquare);

        return throwModel;
    }

    /**
     * Frame 3 roll 1 gives 7. Frame 9 maps rolls 0 to 2 onto 18 to 20.
     */
    public static int frameRollToSquare(int frame, int roll) {
        if (frame >= 10) {
            throw new IndexOutOfBoundsException("Frame references are 0 based");
        }

        return (frame != 9) ? frame * 2 + roll : roll + 18;
    }

    public static int squareToRoll(int square) {
        // 18, 19 and 20 give rolls 0, 1 and 2.
        return (square < 18) ? square % 2 : square % 3;
    }

    public static int squareToFrame(int square) {
        return (square < 18) ? square / 2 : 9;
    }

    public static String stateToString(boolean[] pinStates) {
        String result = "";
        for (boolean pin : pinStates) {
            result += pin ? "1" : "0";
        }

        return result;
    }

    public static boolean[] stringToState(String pinState) {
        boolean[] result = new boolean[10];
        // Reads right to left, so the last character goes to index 0 and a round trip through
        // stateToString reverses the array. More than ten characters overflows.
        for (int i = pinState.length() - 1, j = 0; i >= 0; i--) {
            result[j++] = pinState.charAt(i) == '1';
        }

        return result;
    }

    /**
     * Foul outranks strike, strike outranks spare, and zero shows as "-".
     */
    public static String getScoreSymbol(BallThrow ballThrow) {
        String result;

        if (ballThrow == null) {
            result = "";
        } else if (ballThrow.getFoul()) {
            result = "F";
        } else if (ballThrow.getIsStrike()) {
            result = "X";
        } else if (ballThrow.getIsSpare()) {
            result = "/";
        } else if (ballThrow.getSquarePinLeave() == 0) {
            result = "-";
        } else {
            result = String.valueOf(ballThrow.getSquarePinLeave());
        }

        return result;
    }

    public static void setClickable(boolean clickable, int alpha, View... views) {
        for (View v : views) {
            v.setClickable(clickable);
            // Alpha -1 leaves the background alpha unchanged.
            if (v.getBackground() != null && alpha != -1) {
                v.getBackground().setAlpha(alpha);
            }
        }
    }

    public static void showViews(boolean show, View... views) {
        for (View v : views) {
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static boolean hasTenthFilled(HashMap<Integer, BallThrow> ballThrows) {
        // Square 19 alone completes the tenth only with no mark on 19 and no strike on 18.
        return ballThrows.containsKey(20) ||
                (ballThrows.containsKey(19) && !ballThrows.get(19).getIsStrike() && !ballThrows.get(19).getIsSpare() && ballThrows.containsKey(18) && !ballThrows.get(18).getIsStrike());
    }

    public interface OnClickListener {
        void onClick(View view);
    }

    /**
     * Fires onClick once for each pin a finger enters, comparing raw screen coordinates. lastPin
     * blocks repeat clicks while the finger stays on one pin and is cleared on ACTION_UP.
     */
    public static class PinTouchListener implements View.OnTouchListener {
        OnClickListener listener;
        private View[] pins;
        private int lastPin = -1;

        public PinTouchListener(View[] pins, OnClickListener listener) {
            this.listener = listener;
            this.pins = pins;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                lastPin = -1;
            } else {
                for (View p : pins) {
                    if (lastPin != p.getId()) {
                        Rect r = new Rect();
                        int[] location = new int[2];
                        p.getLocationOnScreen(location);
                        r.set(location[0], location[1], location[0] + p.getWidth(), location[1] + p.getHeight());
                        if (r.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                            // Unclickable pins still update lastPin.
                            lastPin = p.getId();

                            if (p.isClickable()) {
                                listener.onClick(p);
                            }
                        }
                    }
                }
            }

            // Returning false leaves the event unconsumed for other handlers.
            return false;
        }
    }
}
