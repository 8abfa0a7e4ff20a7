/*
 * Builds paired broadcast Intents and IntentFilters for two status changes, following a bowler and
 * pro status, under one shared category. A sender creates an Intent with followStatus or
 * proStatus, and a receiver registers with the matching filter from Filters, which carries the
 * same action and category. Action, category and extra keys are all prefixed with TAG, so
 * Action.FOLLOW is "Notifications.follow".
 */
package com.privotra.app.constants;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Notification intent actions, categories and extra fields used for Intents and IntentFilters
 */

public class Notifications {

    public static final String TAG = Notifications.class.getSimpleName();

    public static IntentFilter newFilter(String action, String category) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        filter.addCategory(category);
        return filter;
    }

    public static Intent newNotification(String action, String category) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(category);
        return intent;
    }

    public static class Action {
        public static final String FOLLOW = TAG + ".follow";
        public static final String PRO = TAG + ".pro";
    }

    public static class Category {
        public static final String STATUS = TAG + ".status";
    }

    public static class Fields {
        public static final String USER_ID = TAG + ".user.id";
        /**
         * VALUE is shared: it holds the follow flag in follow intents and the pro flag in pro
         * intents, so a receiver tells the two apart by action.
         */
        public static final String VALUE = TAG + ".value";
    }

    public static class Filters {
        public static IntentFilter followStatus() {
            return newFilter(Action.FOLLOW, Category.STATUS);
        }

        public static IntentFilter proStatus() {
            return newFilter(Notifications.Action.PRO, Category.STATUS);
        }
    }

    public static Intent followStatus(int userId, boolean follow) {
        Intent intent = newNotification(Action.FOLLOW, Category.STATUS);
        intent.putExtra(Fields.USER_ID, userId);
        intent.putExtra(Fields.VALUE, follow);
        return intent;
    }

    public static Intent proStatus(boolean isPro) {
        Intent intent = newNotification(Action.PRO, Category.STATUS);
        intent.putExtra(Fields.VALUE, isPro);
        return intent;
    }
}
