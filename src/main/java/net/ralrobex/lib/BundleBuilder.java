package net.ralrobex.lib;

import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects arguments in a chain and gives them as a Bundle or as JSON. Ints and booleans stay
 * typed in the Bundle, so getInt / getBoolean read them back.
 */
public class BundleBuilder {
    private final Map<String, Object> args = new LinkedHashMap<String, Object>();

    public static BundleBuilder instance() {
        return new BundleBuilder();
    }

    public BundleBuilder setArg(String key, Object value) {
        args.put(key, value);
        return this;
    }

    public Bundle build() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            String key = arg.getKey();
            Object value = arg.getValue();
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            }
        }
        return bundle;
    }

    /**
     * Values other than numbers, booleans and text go in as their toString().
     */
    public JSONObject buildJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            Object value = arg.getValue();
            try {
                json.put(arg.getKey(), value instanceof Number || value instanceof Boolean ? value : String.valueOf(value));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }
}
