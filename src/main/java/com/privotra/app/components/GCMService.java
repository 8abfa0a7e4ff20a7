/*
 * Receives cloud push messages delivered to an IntentService and turns each one into a status-bar
 * notification. onHandleIntent classifies the intent with GoogleCloudMessaging and sends
 * send-error and deleted messages to errorMessage. For ordinary messages it parses the JSON in the
 * RTItem extra, maps its Type through NotificationType and calls the matching builder method. Each
 * builder records a NOTIFICATION_SHOWN analytics event, wraps a target activity in a PendingIntent
 * through buildPending, and passes title and text to sendNotification. Every notification is
 * posted under the one NOTIFICATION_ID, so a new message replaces the one shown before it.
 */
package com.privotra.app.components;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Analytics;
import com.privotra.app.ui.LaunchActivity;
import com.privotra.app.ui.LoginActivity;
import com.privotra.app.util.RolltechAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMService extends IntentService {
    public static final String TAG = GCMService.class.getSimpleName();
    /**
     * Built from the simple class name, so its value is "GCMService.message".
     */
    public static final String BROADCAST_MESSAGE = TAG + ".message";

    // Keys we use for the response data (some are custom)
    public static final String RESPONSE_TYPE = "action";
    public static final String RESPONSE_COLLAPSE_KEY = "collapse_key";
    public static final String RESPONSE_DATA = "data";
    public static final String RESPONSE_INTENT = "intent";
    /**
     * errorMessage and couponMessage read their notification text from the intent extra named by
     * this key.
     */
    public static final String RESPONSE_MESSAGE = "message";

    /**
     * Keys of the JSON object carried in the "RTItem" extra. BODY names that extra, and SNS_BODY
     * the extra read when RTItem is absent.
     */
    public static class NotificationFields {

        public static final String BODY = "RTItem";
        public static final String TYPE = "Type";
        public static final String INFO = "Info";
        public static final String NAME = "Name";
        public static final String CHALLENGE_ID = "ChallengeId";
        public static final String RESULT = "Result";
        public static final String USER_ID = "UserId";
        public static final String MESSAGE = "Message";
        public static final String BADGE = "BadgeCount";

        public static final String SNS_BODY = "message";

        public static final String CHALLENGER_ID = "ChallengerId";
        public static final String MESSAGE_CUSTOM = "CustomMessage";
        public static final String MESSAGE_DEFAULT = "DefaultMessage";
        public static final String TITLE = "Title";
        public static final String NAME_FIRST = "FirstName";
        public static final String NAME_LAST = "LastName";
    }

    /**
     * Maps the Type string of an RTItem payload to the branch onHandleIntent takes; each constant
     * holds the exact string it matches.
     */
    public enum NotificationType {
        ////never accept a GCM notification with this type value
        UNKNOWN(""),

        ////these are the message types that we can actually act on
        PLAIN("PlainMessage"),
        CHALLENGE_STARTED("NewChallenge"),
        CHALLENGE_COMPLETE("ChallengeComplete");

        private String value;

        NotificationType(String v) {
            this.value = v;
        }

        /**
         * Scans the constants in declaration order with equals, so matching is exact and
         * case-sensitive. "NewChallenge" gives CHALLENGE_STARTED, while "newchallenge" or a null
         * type falls through to UNKNOWN. An empty string matches UNKNOWN's own value and gives the
         * same result.
         */
        public static NotificationType byValue(String type) {
            for(NotificationType value : values()) {
                if(value.value.equals(type)) {
                    return value;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Every notification this service posts uses this ID. NotificationManager.notify with an ID
     * that is already showing updates that notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 3000;
    public static Bundle currentExtras = null;

    // Default constructor required by Android
    public GCMService() {
        // IntentService uses this string to name its worker thread. The string is read from a
        // resource through the application singleton, so that singleton must exist before the
        // system creates this service.
        super(RolltechApplication.getInstance().getResources().getString(R.string.gcm_sender_id));
        Log.d(TAG, "Initializing");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras produces no notification. So does any message type other
        // than the three checked below.
        if (!extras.isEmpty()) {
            // Send errors and deleted-message notices both go to errorMessage, which shows the
            // intent's "message" extra under the unknown-notification title.
            if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                errorMessage(intent);
            }
            else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                errorMessage(intent);
            }
            else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                if (!extras.isEmpty())
                {
                    //print the keys we see here
                    for (String key : extras.keySet()) {
                        Log.d(TAG,"Key: " + key);
                    }
                }

                Log.d(TAG, "Received message");
                // Payloads that carry RTItem are treated as structured JSON. Any other payload is
                // shown as plain text taken from the "message" extra.
                if (extras.containsKey(NotificationFields.BODY)) {
                    String jsonBody = extras.getString(NotificationFields.BODY);
                    try {
                        // getJSONObject and getString throw JSONException when a key is missing or
                        // holds the wrong kind of value; the catch below logs it and no
                        // notification is shown. Info is read before Type, so a payload without
                        // Info is dropped even if its type would be UNKNOWN.
                        JSONObject obj = new JSONObject(jsonBody);

                        //the "Info" field holds the data for each notification type
                        JSONObject data = obj.getJSONObject(NotificationFields.INFO);
                        String type = obj.getString(NotificationFields.TYPE);
                        NotificationType msgType = NotificationType.byValue(type);

                        switch (msgType) {

                            case PLAIN:
                                //for this, we need the Message field
                                informationalMessage(data.getString(NotificationFields.MESSAGE));

                                break;

                            case CHALLENGE_STARTED:
                                //for this, we need the Name field
                                newChallenge(data.getString(NotificationFields.NAME));
                                break;

                            case CHALLENGE_COMPLETE:
                                //for this, we need the Name and Result fields
                                completedChallenge(data.getString(NotificationFields.NAME), data.getString(NotificationFields.RESULT));
                                break;

                            case UNKNOWN:
                                //types not listed in 'NotificationType' are only logged
                                Log.d(TAG, "Received unknown GCM message (is GCM message redundant?");
                                break;
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "Exception: " + ex.getMessage());
                    }
                }
                else {
                    // Bundle.getString returns null when the key is absent, and that null is
                    // passed on as the notification text.
                    String jsonBody = extras.getString(NotificationFields.SNS_BODY);
                    informationalMessage(jsonBody);
                }
            }
        }
    }

    /**
     * The notification opens LaunchActivity when tapped and shows the given text under the
     * informational title. The returned PendingIntent is the same one attached to the
     * notification.
     */
    protected PendingIntent informationalMessage(String message) {
        Log.d(TAG, "Information!");
        RolltechAnalytics.trackEvent(getBaseContext(), Analytics.Event.NOTIFICATION_SHOWN, Analytics.PropertiesBuilder.newInstance().put("type", "Informational").build());
        Intent i = new Intent(this, LaunchActivity.class);
        PendingIntent pi = buildPending(i);
        sendNotification(pi, getString(R.string.notification_informational_title), message);
        return pi;
    }

    /**
     * The challenger's name alone becomes the notification text, under the new-challenge title.
     */
    protected PendingIntent newChallenge(String challengerName) {
        Log.d(TAG, "Challenge!");

        RolltechAnalytics.trackEvent(getBaseContext(), Analytics.Event.NOTIFICATION_SHOWN,
                Analytics.PropertiesBuilder.newInstance().put("type", "New Challenge").build());

        Intent i = new Intent(this, LaunchActivity.class);
        PendingIntent pi = buildPending(i);
        sendNotification(pi, getString(R.string.notification_new_challenge_title), challengerName);
        return pi;
    }

    /**
     * The text joins name and result with ": ", so name "Team A" and result "Won" show as "Team A:
     * Won".
     */
    protected PendingIntent completedChallenge(String challengerName, String result) {
        Log.d(TAG, "Challenge!");

        RolltechAnalytics.trackEvent(getBaseContext(), Analytics.Event.NOTIFICATION_SHOWN,
                Analytics.PropertiesBuilder.newInstance().put("type", "Completed Challenge").build());

        Intent i = new Intent(this, LaunchActivity.class);
        PendingIntent pi = buildPending(i);
        sendNotification(pi, getString(R.string.notification_challenge_complete_title), challengerName + ": " + result);
        return pi;
    }


    /**
     * Takes its text from the intent's "message" extra rather than from JSON, and its notification
     * opens LoginActivity instead of LaunchActivity.
     */
    protected PendingIntent couponMessage(Intent intent) {
        Log.d(TAG, "Discount!");

        RolltechAnalytics.trackEvent(getBaseContext(), Analytics.Event.NOTIFICATION_SHOWN,
                Analytics.PropertiesBuilder.newInstance().put("type", "Coupon").build());

        String message = intent.getStringExtra(RESPONSE_MESSAGE);

        Intent i = new Intent(this, LoginActivity.class);
        PendingIntent pi = buildPending(i);
        sendNotification(pi, getString(R.string.notification_coupon_message_title), message);
        return pi;
    }

    /**
     * Its text comes from the "message" extra, which is null when absent, and a tap opens
     * LoginActivity.
     */
    protected PendingIntent errorMessage(Intent intent) {
        Log.d(TAG, "Error!");

        RolltechAnalytics.trackEvent(getBaseContext(), Analytics.Event.NOTIFICATION_SHOWN,
                Analytics.PropertiesBuilder.newInstance().put("type", "Error").build());

        String message = intent.getStringExtra(RESPONSE_MESSAGE);

        Intent i = new Intent(this, LoginActivity.class);
        PendingIntent pi = buildPending(i);
        sendNotification(pi, getString(R.string.notification_unknown_title), message);
        return pi;
    }

    /**
     * Fills the custom notification_text layout with title, logo and message, and also sets the
     * title and small icon on the builder itself. setAutoCancel removes the notification once the
     * user taps it and fires pi.
     */
    protected void sendNotification(PendingIntent pi, String title, String message) {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        //get the notification layout
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification_text);
        view.setTextViewText(R.id.notification_text_title, title);
        view.setImageViewResource(R.id.notification_text_icon, R.drawable.rolltechlogo);
        view.setTextViewText(R.id.notification_text_message, message);

        nm.notify(NOTIFICATION_ID,
            new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.rolltechlogo)
                .setAutoCancel(true)
                .setContent(view)
                .setContentIntent(pi)
                .build());
    }

    /**
     * Same as the two-argument form with flags 0.
     */
    protected PendingIntent buildPending(Intent intent) {
        return buildPending(intent, 0);
    }

    /**
     * The request code is always 0. Because the intents built in this class carry no extras,
     * PendingIntent.getActivity returns the existing matching PendingIntent for an activity rather
     * than a new, distinct one.
     */
    protected PendingIntent buildPending(Intent intent, int flags) {
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

}
