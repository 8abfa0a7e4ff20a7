/*
 * Sends purchase and error notices to a remote relay from a background IntentService. Callers use
 * one of the static message overloads, which encode the event as the Intent action and may attach
 * a user id and a String or Parcelable payload. onHandleIntent decodes the action with
 * ACTION.byValue and injects the REST adapter. It then builds a Message stamped with the date,
 * build and user id, and posts it with a state label chosen by the action. Results are only
 * logged, never returned to the caller.
 */
package com.privotra.app.core.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.privotra.app.RolltechApplication;
import com.privotra.app.SlackRelayModule;
import com.privotra.app.core.interfaces.SlackRelayInterface;
import com.privotra.app.util.Callback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SlackRelayService extends IntentService
{
    /**
     * TAG names the worker thread and prefixes both the extra keys and most action strings.
     */
    private static final String TAG = SlackRelayService.class.getSimpleName();

    SlackRelayInterface relay;
    @Inject
    RestAdapter restAdapter;

    /**
     * Constructors
     */
    public SlackRelayService() {
        super(TAG);
    }

    /**
     * Constructors and helpers for message relaying
     */
    public static class Params {
        /**
         * These keys are shared by the message overloads that write the extras and by
         * onHandleIntent that reads them back.
         */
        private static final String USER_ID = TAG + ".user.id";
        private static final String DATA = TAG + ".data";
    }

    /**
     * Each constant's value is the Intent action string that stands for it, and byValue maps that
     * string back to the constant.
     */
    public enum ACTION {
        UNKNOWN(""),
        PURCHASE_INITIATED(TAG+".purchase.initiated"),
        PURCHASE_COMPLETED(TAG+".purchase.complete"),
        PURCHASE_FAILED(TAG+".purchase.failed"),
        RETROFIT_ERROR(".retrofit.error");

        private String value;

        ACTION(final String value) {
            this.value = value;
        }

        /**
         * A linear scan compares the stored values with equals, so a null or unmatched action
         * string yields UNKNOWN. An empty action string also matches UNKNOWN through its own
         * value.
         */
        public static ACTION byValue(final String value) {
            for (ACTION action : ACTION.values()) {
                if (action.value.equals(value)) {
                    return action;
                }
            }
            return UNKNOWN;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Only the action is sent, so the handler sees userId -1 and a null data property.
     */
    public static void message(Context context, final ACTION action) {
        Intent intent = new Intent(context, SlackRelayService.class);
        intent.setAction(action.getValue());
        context.startService(intent);
    }

    public static void message(Context context, final ACTION action, final int userId) {
        Intent intent = new Intent(context, SlackRelayService.class);
        intent.setAction(action.getValue());
        intent.putExtra(Params.USER_ID, userId);
        context.startService(intent);
    }

    /**
     * When the message is built, setProperty turns this Parcelable into its toString() text.
     */
    public static void message(Context context, final ACTION action, final int userId, final Parcelable data) {
        Intent intent = new Intent(context, SlackRelayService.class);
        intent.setAction(action.getValue());
        intent.putExtra(Params.USER_ID, userId);
        intent.putExtra(Params.DATA, data);
        context.startService(intent);
    }

    public static void message(Context context, final ACTION action, final int userId, final String data) {
        Intent intent = new Intent(context, SlackRelayService.class);
        intent.setAction(action.getValue());
        intent.putExtra(Params.USER_ID, userId);
        intent.putExtra(Params.DATA, data);
        context.startService(intent);
    }

    /**
     * IntentService implementation
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Injection runs for each handled intent, so restAdapter has a value before getRelay
            // first uses it.
            SlackRelayModule.getObjectGraph().inject(this);

            ACTION action;
            final String actionString = intent.getAction();
            action = ACTION.byValue(actionString);

            // A missing user id extra becomes -1, which Message.create formats as "-1".
            int userId = intent.getIntExtra(Params.USER_ID, -1);
            // The data extra is a String or a Parcelable, depending on the message overload used.
            Object data = intent.hasExtra(Params.DATA) ? intent.getExtras().get(Params.DATA) : null;

            // Each known action sends the same message shape and differs only in its state label.
            // UNKNOWN falls through to default, which sends nothing and only logs an error.
            switch (action) {
                case PURCHASE_INITIATED:
                    getRelay().message(Message.create(userId).setProperty(Message.Fields.DATA, data).setProperty(Message.Fields.STATE, "purchaseInitiated"), defaultCallback);
                    break;

                case PURCHASE_COMPLETED:
                    getRelay().message(Message.create(userId).setProperty(Message.Fields.DATA, data).setProperty(Message.Fields.STATE, "purchaseCompleted"), defaultCallback);
                    break;

                case PURCHASE_FAILED:
                    getRelay().message(Message.create(userId).setProperty(Message.Fields.DATA, data).setProperty(Message.Fields.STATE, "purchaseFailed"), defaultCallback);
                    break;

                case RETROFIT_ERROR:
                    getRelay().message(Message.create(userId).setProperty(Message.Fields.DATA, data).setProperty(Message.Fields.STATE, "retrofitError"), defaultCallback);
                    break;

                default:
                    Log.e(TAG, "Unknown state experienced");
                    break;
            }
        }
    }

    /**
     * The proxy is created from the first injected adapter and then reused for later intents
     * handled by this instance.
     */
    private SlackRelayInterface getRelay() {
        if (relay == null) {
            relay = restAdapter.create(SlackRelayInterface.class);
        }
        return relay;
    }

    /**
     * Both outcomes only write a debug log; failures are not retried.
     */
    private Callback<String> defaultCallback = new Callback<String>() {
        @Override
        public void success(String s, Response response) {
            Log.d(TAG, "Successfully reported");
        }

        @Override
        public void failure(RetrofitError error, Response response, String errorString) {
            Log.d(TAG, "Failed!");
        }
    };

    /**
     * A key/value payload that is sent to the relay as a map; getMessage exposes the live map.
     */
    public static class Message {
        private Map<String, Object> message;

        public static Message create() {
            Message message = new Message();
            message.setProperty(Fields.DATE, new Date());
            message.setProperty(Fields.BUILD, String.format("%d-%s", RolltechApplication.getVersionCode(), RolltechApplication.getVersionName()));
            return message;
        }

        public static Message create(final int userId) {
            Message message = create();
            // The user id is stored as a decimal string, so a missing id appears as "-1".
            message.setProperty(Fields.USER_ID, String.format("%d", userId));
            return message;
        }

        Message() {
            message = new HashMap<>();
        }

        public Map<String, Object> getMessage() {
            return message;
        }

        public void setMessage(Map<String, Object> message) {
            this.message = message;
        }

        public Message setProperty(final String key, final Object object) {
            // Parcelable values become their toString() text and everything else, null included,
            // is stored as given. A repeated key overwrites the earlier value, and returning this
            // allows chaining.
            if (object != null && object instanceof Parcelable) {
                message.put(key, object.toString());
            } else {
                message.put(key, object);
            }
            return this;
        }

        private static class Fields {
            public static final String USER_ID = "userId";
            public static final String DATE = "date";
            public static final String BUILD = "build";
            public static final String STATE = "state";
            public static final String DATA = "data";
        }
    }
}
