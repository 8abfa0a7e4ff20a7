package com.privotra.app.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privotra.app.core.models.SerializerForUserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationRequest;

import java.util.Date;

/**
 * The Gson that the API host's converter and the stored session use. Dates are written in the
 * first pattern that DateDeserializer reads, so what is written reads back the same.
 */
public class RolltechGson {
    private static Gson gson;

    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSS")
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .registerTypeAdapter(UserRegistrationRequest.class, new SerializerForUserRegistrationRequest())
                    .create();
        }
        return gson;
    }
}
