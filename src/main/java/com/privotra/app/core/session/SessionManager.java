/*
 * Keeps the signed-in user's session in one private SharedPreferences file: the login email, the
 * token and its expiry, the bowler as Gson JSON, the bowler id, and two flags for pro and account
 * status. Every write goes through the single editor made in the constructor and is committed at
 * once, so a read right after the call sees the new value. saveBowler and verifyProStatus also
 * start network requests whose callbacks write the account-status and pro flags later. logOut
 * wipes every key, after which the getters fall back to their defaults.
 */
package com.privotra.app.core.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.privotra.app.constants.Notifications;
import com.privotra.app.core.models.AutoGameResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Package;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.util.Callback;
import com.privotra.app.util.RolltechGson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();
    private static final String SHARED_PREF_NAME = "RTSessionPref";
    public static final String KEY_BOWLER = "bowler";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_BOWLER_ID = "bowler_id";
    public static final String KEY_PRO = "pro";
    public static final String KEY_TOKEN_EXPIRY = "tokenExpiry";
    public static final String KEY_ACCOUNT_STATUS = "account_status";

    SharedPreferences sharedPreferences;
    /**
     * One editor is reused by all writes, and each write ends in commit(), which stores the change
     * synchronously.
     */
    SharedPreferences.Editor editor;
    Context _context;

    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;


    public SessionManager(Context context) {
        this._context = context;
        sharedPreferences = _context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        editor = sharedPreferences.edit();
    }

    public void saveSession(String userName, String token, Date expirationDate) {
        editor.putString(KEY_EMAIL, userName);
        editor.putString(KEY_TOKEN, token);
        // The quoted 'Z' is a literal letter, not a zone offset, so the date is written in the
        // device's default time zone. isLoggedIn parses with the same pattern, and the two
        // patterns must stay identical for the value to read back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSS'Z'", Locale.ENGLISH);
        String dateString = sdf.format(expirationDate);
        editor.putString(KEY_TOKEN_EXPIRY, dateString);
        editor.commit();
        Log.d(TAG, sharedPreferences.getString(KEY_TOKEN_EXPIRY, "no token"));
        Log.d(TAG, "Session saved");
    }

    /**
     * Stores the id first, then the full bowler, then asks the server for the bowler's package,
     * whose answer updates the account-status flag later.
     */
    public void saveBowler(Bowler bowler) {
        setBowlerId(bowler.getUserId());
        Gson gson = RolltechGson.getGson();
        String json = gson.toJson(bowler);
        editor.putString(KEY_BOWLER, json);
        editor.commit();
        checkIfAccountIsUpgraded();
    }

    public Bowler loadBowler() {
        Bowler bowler = null;
        // Null when no bowler was saved or after logOut, and the method then returns null.
        String json = sharedPreferences.getString(KEY_BOWLER, null);
        if (json != null) {
            Gson gson = RolltechGson.getGson();
            bowler = gson.fromJson(json, Bowler.class);
            // Re-stores the id so getBowlerId agrees with the cached bowler.
            setBowlerId(bowler.getUserId());
        }
        return bowler;
    }

    public void setBowlerId(int bowlerId) {
        editor.putInt(KEY_BOWLER_ID, bowlerId);
        editor.commit();
    }

    public int getBowlerId() {
        // -1 means no bowler id has been stored.
        return sharedPreferences.getInt(KEY_BOWLER_ID, -1);
    }

    /**
     * True only when an expiry string is stored, parses, and lies strictly after now. An expiry
     * equal to the current instant counts as logged out, and a string that fails to parse is
     * treated as no session.
     */
    public boolean isLoggedIn() {
        boolean isLoggedIn = false;
        String tokenExpiry = sharedPreferences.getString(KEY_TOKEN_EXPIRY, "");
        if (!tokenExpiry.equals("")) {
            Date today = new Date();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSS'Z'", Locale.ENGLISH);
                Date expDate = sdf.parse(tokenExpiry);
                if (expDate.after(today)) {
                    isLoggedIn = true;
                }
            } catch (ParseException e) {

            }
        }
        return isLoggedIn;
    }

    /**
     * logs out the user
     */
    public void logOut() {
        // Removes every key in the file, including the pro and account-status flags.
        editor.clear();
        editor.commit();
    }

    public void setProStatus(boolean status) {
        editor.putBoolean(KEY_PRO, status);
        editor.commit();
    }

    public boolean isPro() {
        return sharedPreferences.getBoolean(KEY_PRO, false);
    }

    /**
     * Returns an empty string when no session has been saved.
     */
    public String getKeyToken() {
        return sharedPreferences.getString(KEY_TOKEN, "");
    }

    /**
     * Asks the server whether the stored bowler may auto-register games; on success that answer
     * becomes the pro flag and the stored value is broadcast locally. The id is read when the call
     * is made, so call this after a bowler is saved. Failures only log and leave the flag
     * unchanged.
     */
    public void verifyProStatus() {
        Callback<AutoGameResponse> autoGameResponseCallback = new Callback<AutoGameResponse>() {
            @Override
            public void success(AutoGameResponse autoGameResponse, Response response) {
                setProStatus(autoGameResponse.getCanAutoRegister());
                LocalBroadcastManager.getInstance(_context).sendBroadcast(Notifications.proStatus(isPro()));
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                Log.e(TAG, "Pro status check error: " + body);
            }
        };
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.canRegisterAutoGame(getBowlerId(), autoGameResponseCallback);
    }

    /**
     * Status is true for a package that is not the default package and whose end date lies ahead;
     * false for the default one and for one that has expired or has no end date.
     */
    public void setAccountStatus(Package acPackage) {
        boolean status = false;
        if (!acPackage.isDefaultPackage()) {
            if (acPackage.getEndDate() != null && acPackage.getEndDate().after(new Date())) {
                status = true;
            }
        }
        editor.putBoolean(KEY_ACCOUNT_STATUS, status);
        editor.commit();
    }

    public boolean getAccountStatus() {
        // Reads true when the package check has not yet stored a value, including right after
        // logOut.
        return sharedPreferences.getBoolean(KEY_ACCOUNT_STATUS, true);
    }

    /**
     * Runs asynchronously: the result reaches setAccountStatus only on success, and a failed
     * request keeps the previous value.
     */
    public void checkIfAccountIsUpgraded() {
        Callback<Package> packageCallback = new Callback<Package>() {
            @Override
            public void success(Package acPackage, Response response) {
                setAccountStatus(acPackage);
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                Log.e(TAG, "Account status check error: " + body);
            }
        };
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getPackageForBowler(getBowlerId(), packageCallback);
    }
}
