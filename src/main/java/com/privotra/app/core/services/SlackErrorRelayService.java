/*
 * Relays error reports to a remote endpoint from a background IntentService. The static error
 * method packs a user id and a text payload into an Intent and starts the service. onHandleIntent
 * then injects the REST adapter and rebuilds that pair into a Message map stamped with the date,
 * build and user id. It posts the map with the state "retrofitError". Outcomes are only logged
 * through defaultCallback, so callers never learn whether a report arrived.
 */
package com.privotra.app.core.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.privotra.app.RolltechApplication;
import com.privotra.app.SlackErrorRelayModule;
import com.privotra.app.core.interfaces.SlackRelayErrorInterface;
import com.privotra.app.util.Callback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This service will relay ERROR messages directly to Slack without acknowledgement of success
 * from the user.
 */
public class SlackErrorRelayService extends IntentService
{
    private static final String TAG = SlackErrorRelayService.class.getSimpleName();

    SlackRelayErrorInterface relay;
    @Inject
    RestAdapter restAdapter;

    /**
     * Constructors
     */
    public SlackErrorRelayService() {
        // TAG names the IntentService worker thread and also prefixes the extra keys in Params.
        super(TAG);
    }

    /**
     * Interface to record error for relay
     *
     * @param context
     * @param userId
     * @param data
     */
    public static void error(Context context, final int userId, final String data) {
        Intent intent = new Intent(context, SlackErrorRelayService.class);
        intent.setAction("DEFAULT");
        intent.putExtra(Params.USER_ID, userId);
        intent.putExtra(Params.DATA, data);
        // Returns at once; the report is built and sent later on the service's worker thread.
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
            // Injection runs for each handled intent rather than in the constructor, so
            // restAdapter has a value before getRelay first uses it.
            SlackErrorRelayModule.getObjectGraph().inject(this);

            // A missing user id extra becomes -1, which Message.create then formats as the string
            // "-1".
            int userId = intent.getIntExtra(Params.USER_ID, -1);
            String data = intent.getStringExtra(Params.DATA);

            getRelay().error(Message.create(userId).setProperty(Message.Fields.DATA, data).setProperty(Message.Fields.STATE, "retrofitError"), defaultCallback);
        }
    }

    private SlackRelayErrorInterface getRelay() {
        // The relay proxy is built once, from the adapter injected for the first intent, and this
        // service instance reuses it for later intents.
        if (relay == null) {
            relay = restAdapter.create(SlackRelayErrorInterface.class);
        }
        return relay;
    }

    /**
     * Both outcomes only write a debug log; nothing is retried or passed back to the caller.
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
     * Constructors and helpers for Error relaying
     */
    public static class Params {
        /**
         * Keys are prefixed with this class's simple name, so they differ from the keys
         * SlackRelayService uses.
         */
        private static final String USER_ID = TAG + ".user.id";
        private static final String DATA = TAG + ".data";
    }

    public static class Message {
        /**
         * Holds the key/value payload sent to the relay; getMessage returns this live map, not a
         * copy.
         */
        private Map<String, Object> message;

        public static Message create() {
            Message message = new Message();
            message.setProperty(Fields.DATE, new Date());
            // The build value is the version code and the version name joined by a hyphen.
            message.setProperty(Fields.BUILD, String.format("%d-%s", RolltechApplication.getVersionCode(), RolltechApplication.getVersionName()));
            return message;
        }

        public static Message create(final int userId) {
            Message message = create();
            // The user id is stored as a decimal string, not as an int.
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
            // Parcelable values are stored as their toString() text, while other values, including
            // null and Date, go in unchanged. A repeated key overwrites the earlier value.
            // Returning this lets calls be chained, as onHandleIntent does.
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
