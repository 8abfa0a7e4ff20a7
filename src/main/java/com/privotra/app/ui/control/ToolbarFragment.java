/*
 * Shows one of several button toolbars chosen by a CONFIG value and turns touches on its buttons
 * into click and long-click calls that carry a BUTTON value. The config string travels in the
 * fragment arguments from newInstance or show. onCreate turns it back into a CONFIG, onCreateView
 * picks the layout from it, and onViewCreated picks the buttons to wire. Each wired view is tagged
 * with its BUTTON and gets the shared GestureHelper as its touch listener; the helper reports
 * gestures to onAction, which reads the tag and forwards single taps and long presses to the
 * Callback. Until setCallback replaces it, the callback is a placeholder that only logs.
 */
package com.privotra.app.ui.control;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.privotra.app.R;

import java.util.HashMap;

import net.ralrobex.lib.views.GestureHelper;

/**
 * Toolbars helper to give back simple event clicks
 */
public class ToolbarFragment extends Fragment implements GestureHelper.GestureHelperActionListener {

    private static final String TAG = ToolbarFragment.class.getSimpleName();
    /**
     * Bundle key under which the CONFIG string value is stored in the fragment arguments.
     */
    private static final String PARAM_CONFIG = TAG + ".config";

    /**
     * Each constant carries a string so the choice can be stored in a Bundle and restored by
     * byValue; UNKNOWN carries the empty string.
     */
    public enum CONFIG {
        UNKNOWN(""),
        GO_PRO(TAG + ".go_pro"),
        ROLL_SQUARE_ONE(TAG + ".roll.square.one"),
        ROLL_SQUARE_TWO(TAG + ".roll.square.two"),
        REVIEW_SQUARE(TAG + ".review"),
        EDIT_SQUARE(TAG + ".edit"),
        GAME_COMPLETE(TAG + ".game.complete"),
        MULTISELECT(TAG + ".multiselect"),
        MULTISELECTALL(TAG + ".multiselectall"),
        CHALLENGES(TAG + ".challenges");

        private String value;

        CONFIG(String value) {
            this.value = value;
        }

        /**
         * Linear scan over all constants comparing stored strings; any string that matches none,
         * and null too because equals(null) is false, yields UNKNOWN.
         */
        public static CONFIG byValue(String value) {
            for (CONFIG config : values()) {
                if (config.value.equals(value)) {
                    return config;
                }
            }
            return UNKNOWN;
        }

        public String getValue() {
            return value;
        }
    }

    public enum BUTTON {
        UNKNOWN,
        GO_PRO_MONTHLY_SALE,
        GO_PRO_MONTHLY,
        GO_PRO_YEARLY_SALE,
        GO_PRO_YEARLY,
        STRIKE,
        SPARE,
        FOUL,
        NEXT,
        CANCEL,
        DONE,
        EDIT_FRAME,
        ROLL_AGAIN,
        ACCEPT,
        REJECT,
        SELECT_ALL
    }

    public interface Callback {
        void onToolbarClick(BUTTON target);

        void onToolbarLongClick(BUTTON target);
    }

    /**
     * Shared default listener that only logs, so a toolbar without a real callback still reacts to
     * touches without failing.
     */
    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onToolbarClick(BUTTON target) {
            Log.d(TAG, "Clicked: " + target.name());
        }

        @Override
        public void onToolbarLongClick(BUTTON target) {
            Log.d(TAG, "Long Clicked: " + target.name());
        }
    };

    /**
     * Starts as the placeholder; it becomes null only if setCallback(null) is called, which is why
     * click and longClick still check for null.
     */
    private Callback callback = callbackPlaceholder;

    private GestureHelper gestureHelper;
    private HashMap<BUTTON, Long> clickTimes = new HashMap<>();
    /**
     * Filled by declareElement with each button view found in the inflated layout, keyed by its
     * BUTTON.
     */
    private HashMap<BUTTON, View> elements = new HashMap<>();

    private CONFIG config = CONFIG.UNKNOWN;

    /**
     * Replaces whatever fragment occupies the container with the given id. commit only schedules
     * the transaction, so the view does not exist when this returns, but setCallback can still be
     * chained on the returned instance.
     */
    public static ToolbarFragment show(FragmentManager fm, int id, CONFIG type) {
        ToolbarFragment t = newInstance(type);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(id, t);
        ft.commit();
        return t;
    }

    /**
     * Stores the enum's string value, which onCreate maps back through CONFIG.byValue.
     */
    public static ToolbarFragment newInstance(CONFIG type) {
        Bundle args = new Bundle();
        args.putString(PARAM_CONFIG, type.getValue());
        return newInstance(args);
    }

    /**
     * If args lacks the config key, onCreate falls back to UNKNOWN and no toolbar layout is
     * inflated.
     */
    public static ToolbarFragment newInstance(Bundle args) {
        ToolbarFragment fragment = new ToolbarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this constructor; the config survives in the
     * arguments, but the callback reverts to the placeholder until setCallback is called again.
     */
    public ToolbarFragment() {
    }

    /**
     * Returns this so it can be chained after show or newInstance.
     */
    public ToolbarFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the config stays UNKNOWN.
        if (getArguments() != null) {
            config = CONFIG.byValue(getArguments().getString(PARAM_CONFIG, CONFIG.UNKNOWN.getValue()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 marks "no layout"; only UNKNOWN leaves it unchanged, since every other constant has a
        // case below.
        int layoutId = -1;
        switch(config) {
            case GO_PRO:
                layoutId = R.layout.toolbar_go_pro;
                break;
            case ROLL_SQUARE_ONE:
                layoutId = R.layout.toolbar_roll_square_one;
                break;
            case ROLL_SQUARE_TWO:
                layoutId = R.layout.toolbar_roll_square_two;
                break;
            case REVIEW_SQUARE:
                layoutId = R.layout.toolbar_review_square;
                break;
            case EDIT_SQUARE:
                layoutId = R.layout.toolbar_edit_square;
                break;
            case GAME_COMPLETE:
                layoutId = R.layout.toolbar_game_complete;
                break;
            case CHALLENGES:
                layoutId = R.layout.toolbar_challenges;
                break;
            case MULTISELECT:
                layoutId = R.layout.toolbar_multiselect;
                break;
            case MULTISELECTALL:
                layoutId = R.layout.toolbar_multiselectall;
                break;
        }

        if (layoutId > -1) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(layoutId, container, false);
        }
        else {
            // For UNKNOWN the base Fragment implementation is used, which returns null, so the
            // fragment shows no view.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here because it needs the activity, and it must exist before declareElement
        // registers it as a listener on each button.
        gestureHelper = new GestureHelper(getActivity(), this);

        // Each case must name only ids present in the layout chosen for the same config in
        // onCreateView. EDIT_SQUARE and MULTISELECT share the cancel and done wiring, and UNKNOWN
        // wires nothing.
        switch(config) {
            case GO_PRO:
                declareElement(view, R.id.buy_monthly, BUTTON.GO_PRO_MONTHLY);
                declareElement(view, R.id.buy_yearly, BUTTON.GO_PRO_YEARLY);
                break;
            case ROLL_SQUARE_ONE:
                declareElement(view, R.id.strike, BUTTON.STRIKE);
                declareElement(view, R.id.foul, BUTTON.FOUL);
                declareElement(view, R.id.next, BUTTON.NEXT);
                break;
            case ROLL_SQUARE_TWO:
                declareElement(view, R.id.spare, BUTTON.SPARE);
                declareElement(view, R.id.foul, BUTTON.FOUL);
                declareElement(view, R.id.next, BUTTON.NEXT);
                break;
            case REVIEW_SQUARE:
                declareElement(view, R.id.edit, BUTTON.EDIT_FRAME);
                break;
            case EDIT_SQUARE:
            case MULTISELECT:
                declareElement(view, R.id.cancel, BUTTON.CANCEL);
                declareElement(view, R.id.done, BUTTON.DONE);
                break;
            case GAME_COMPLETE:
                declareElement(view, R.id.done, BUTTON.DONE);
                declareElement(view, R.id.roll_again, BUTTON.ROLL_AGAIN);
                break;
            case CHALLENGES:
                declareElement(view, R.id.cancel, BUTTON.CANCEL);
                declareElement(view, R.id.accept, BUTTON.ACCEPT);
                declareElement(view, R.id.reject, BUTTON.REJECT);
                break;
            case MULTISELECTALL:
                declareElement(view, R.id.cancel, BUTTON.CANCEL);
                declareElement(view, R.id.selectall, BUTTON.SELECT_ALL);
                declareElement(view, R.id.done, BUTTON.DONE);
                break;
        }
    }

    private void declareElement(View view, int eleId, BUTTON identifier) {
        // Ids missing from the layout are skipped, so that button simply never reports touches.
        View target = view.findViewById(eleId);
        if (target != null) {
            elements.put(identifier, target);
            // The tag is how onAction maps a touched view back to its BUTTON.
            target.setTag(identifier);
            target.setOnTouchListener(gestureHelper);
        }
    }

    private void click(BUTTON tag) {
        Log.d(TAG, "Clicked: " + tag);
        if (callback != null) {
            callback.onToolbarClick(tag);
        }
    }

    private void longClick(BUTTON tag) {
        Log.d(TAG, "Long Clicked: " + tag);
        if (callback != null) {
            callback.onToolbarLongClick(tag);
        }
    }

    /**
     * Casts the view tag back to BUTTON; only views registered through declareElement carry one.
     * SINGLE_TAP_UP becomes a click and LONG_PRESS a long click; every other action returns false,
     * meaning it was not handled here.
     */
    @Override
    public boolean onAction(GestureHelper.ACTION action, View view, MotionEvent motionEvent) {
        boolean handled = true;
        Log.d(TAG, "Event: "+action+" - "+motionEvent);
        BUTTON button = (BUTTON) view.getTag();
        switch(action) {
            case SINGLE_TAP_UP:
                click(button);
                break;
            case LONG_PRESS:
                longClick(button);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Variant that receives the first and current events plus coordinates; it dispatches exactly
     * like the single-event version and ignores x and y.
     */
    @Override
    public boolean onAction(GestureHelper.ACTION action, View view, MotionEvent firstEvent,
                                     MotionEvent currentEvent, float x, float y) {
        boolean handled = true;
        Log.d(TAG, "Event: "+action+" - "+firstEvent+" - "+currentEvent);
        BUTTON button = (BUTTON) view.getTag();
        switch(action) {
            case SINGLE_TAP_UP:
                click(button);
                break;
            case LONG_PRESS:
                longClick(button);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
