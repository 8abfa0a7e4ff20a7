package com.privotra.app.core.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;

public class SerializerForUserRegistrationRequest implements JsonSerializer<UserRegistrationRequest> {

    @Override
    public JsonElement serialize(UserRegistrationRequest user, Type typeOfSrc, JsonSerializationContext context) {
        // This is a plain Gson with no adapters. Calling context.serialize(user) would re-enter
        // this serializer and recurse without end.
        Gson googleJson = new Gson();
        // A null user gives JsonNull, which this cast rejects with ClassCastException.
        // getChallenges() must also be non-null, or the loop below throws.
        JsonObject jsonObject = (JsonObject) googleJson.toJsonTree(user);

        // A challenge without an id drops the "challengeId" member from its own object in the
        // output's "challenges" array, which Gson writes in list order.
        Iterator<UserRegistrationRequest.Challenge> i = user.getChallenges().iterator();
        Iterator<JsonElement> j = jsonObject.getAsJsonArray("challenges").iterator();
        while (i.hasNext()) {
            UserRegistrationRequest.Challenge challenge = i.next();
            JsonObject challengeObject = j.next().getAsJsonObject();
            if (challenge.getChallengeId() == 0) {
                challengeObject.remove("challengeId");
            }
        }


        return jsonObject;
    }
}
