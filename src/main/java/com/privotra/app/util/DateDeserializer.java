package com.privotra.app.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer<Date> {
    /**
     * Tried in order. DateFormat.parse need not consume the whole string, so text ending in Z
     * already matches the first pattern. Text ending in Z is read in UTC, all other text in the
     * default time zone.
     */
    private static final String[] formats = new String[]{
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSS",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSS'Z'",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss"
    };

    @Override
    public Date deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String dateString = jsonElement.getAsString();

        for (String format : formats) {
            try {
                // Locale.US keeps digit and field parsing independent of the device locale.
                DateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                if (dateString.endsWith("Z")) {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                return dateFormat.parse(dateString);
            } catch (ParseException ignored) {
            }
        }

        // One unparseable date fails the whole Gson conversion.
        throw new JsonParseException(String.format("Unsupported format: \"%s\"", dateString));
    }
}
