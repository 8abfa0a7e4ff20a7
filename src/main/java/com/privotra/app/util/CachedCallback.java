/*
 * Caches each successful Retrofit body as JSON in DataStore under a per-call key and replays it
 * when the next callback with that key is built. Constructors fix the key, then post any cached
 * value to the main looper as success(t, null, true). A network result is saved first and then
 * passed on as success(t, response, false), so a subclass may get both calls.
 */
package com.privotra.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import retrofit.client.Response;

// Callback wrapper that caches responses
public abstract class CachedCallback<T> extends Callback<T> {
    private boolean useCache = true;
    private String callKey;
    private Context context;
    private Class<T> type;

    /**
     * The key is the class and method of the third retained frame plus the type name, e.g.
     * com.example.LoginActivity#onCreate#com.example.User. Callbacks built in the same method for
     * the same type therefore share one cache entry.
     */
    public CachedCallback(Context context, Class<T> type) {
        this.context = context;
        this.type = type;

        // Build a unique key to identify this request
        callKey = callingTrace[2].getClassName() + "#" +
                callingTrace[2].getMethodName() + "#" +
                type.getName();
        // A cached success(t, null, true) is posted, so it reaches the subclass after its own
        // constructor body and field initializers have run.
        loadFromCache();
    }

    /**
     * Uses the given key and always replays the cache, since useCache keeps its default of true.
     */
    public CachedCallback(Context context, Class<T> type, String callKey) {
        this.context = context;
        this.type = type;
        this.callKey = callKey;
        loadFromCache();
    }

    public CachedCallback(Context context, Class<T> type, boolean useCache) {
        this.context = context;
        this.type = type;
        // Build a unique key to identify this request
        callKey = callingTrace[2].getClassName() + "#" +
                callingTrace[2].getMethodName() + "#" +
                type.getName();
        this.useCache = useCache;

        // With useCache false, nothing is replayed here and success never saves.
        if (useCache) {
            loadFromCache();
        }
    }

    @Override
    public void success(T t, Response response) {
        if (useCache) {
            saveToCache(t);
        }
        success(t, response, false);
    }

    public abstract void success(T t, Response response, boolean fromCache);

    public boolean hasCachedData() {
        return DataStore.getObject(context, callKey, type) != null && useCache;
    }

    private void loadFromCache() {
        T t = null;
        // A missing entry, bad JSON or any other failure leaves t null, so nothing is posted.
        try {
            t = (T) DataStore.getObject(context, callKey, type);
        } catch (Exception e) {
        }
        if (t != null) {
            final T cached = t;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    success(cached, null, true);
                }
            });
        }
    }

    private void saveToCache(T t) {
        try {
            DataStore.putObject(context, callKey, t);
        } catch (Exception e) {
        }
    }
}
