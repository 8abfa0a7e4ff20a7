/*
 * Base for Retrofit callbacks that turns a RetrofitError into a message for the user before
 * handing it to the subclass. The constructor snapshots the main thread's stack. failure passes
 * that stack to handleError, which attaches it to errors it reports to Crashlytics; the subclass
 * then gets failure(error, null, message).
 */
package com.privotra.app.util;

import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;

import java.util.Arrays;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public abstract class Callback<T> implements retrofit.Callback<T> {

    protected StackTraceElement[] callingTrace;

    public Callback() {
        // Reads the main looper's thread, which need not be the thread building the callback.
        callingTrace = Looper.getMainLooper().getThread().getStackTrace();
        // Drop the first three frames of the trace
        callingTrace = Arrays.copyOfRange(callingTrace, 3, callingTrace.length);
    }

    private static String getErrorBody(RetrofitError error) {
        String body;
        try {
            body = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
        } catch (Exception e) {
            body = "Could not decode body: " + e.getMessage();
        }
        return body;
    }

    /**
     * A null error gives the generic text, NETWORK gives the connection text, and CONVERSION or
     * HTTP whose message mentions authentication gives the auth text without logging. Other errors
     * are logged with callingTrace. CONVERSION and HTTP then show the response body unless it
     * could not be decoded, is empty or has status 500 or more; e.g. a 422 body is shown but a 503
     * gets the generic text.
     */
    private static String handleError(RetrofitError error, StackTraceElement[] callingTrace) throws Exception {
        String message;

        if (error == null) {
            return RolltechApplication.getAppContext().getString(R.string.retrofit_error);
        }
        switch (error.getKind()) {
            case NETWORK:
                message = RolltechApplication.getAppContext().getString(R.string.retrofit_connection_error);
                break;
            case CONVERSION:
            case HTTP:
                if (error.getMessage() != null && error.getMessage().contains("authentication")) {
                    message = RolltechApplication.getAppContext().getString(R.string.retrofit_auth_error);
                    break;
                }
                error.setStackTrace(callingTrace);
                Crashlytics.logException(error);
                message = getErrorBody(error);
                // The decode check comes first, so a missing response stops the test before
                // getStatus is called.
                if (message.contains("Could not decode") || message.isEmpty() || error.getResponse().getStatus() >= 500) {
                    message = RolltechApplication.getAppContext().getString(R.string.retrofit_error);
                }
                break;
            default:
                error.setStackTrace(callingTrace);
                Crashlytics.logException(error);
                message = RolltechApplication.getAppContext().getString(R.string.retrofit_error);
        }
        return message;
    }

    @Override
    public void failure(RetrofitError error) {
        String message;
        try {
            message = handleError(error, callingTrace);
        } catch (Exception e) {
            message = RolltechApplication.getAppContext().getString(R.string.retrofit_error);
        }
        failure(error, null, message);
    }

    public abstract void failure(RetrofitError error, Response response, String message);
}
