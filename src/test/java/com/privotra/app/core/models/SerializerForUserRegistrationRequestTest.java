/*
 * Checks how the app's Gson serialises the challenges of a registration request built from a
 * resumed game's challenge list. A challenge made without an id must leave out the challengeId
 * key, and one made with an id must keep it.
 */
package com.privotra.app.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.util.RolltechGson;

import org.junit.Test;

public class SerializerForUserRegistrationRequestTest {

    @Test
    public void onlyTheChallengeWithoutAnIdLosesChallengeIdEvenAfterAResume() {
        // A resumed game's GameInfo is made with the no-argument constructor.
        GameInfo resumed = new GameInfo();
        // The two-argument Challenge carries only a name and a challenger id (5 here), so its JSON
        // should have no challengeId.
        resumed.getChallenges().add(new UserRegistrationRequest.Challenge("Handicap", 5));
        // The three-argument form adds the challenge id, 42, which must come out under
        // challengeId.
        resumed.getChallenges().add(new UserRegistrationRequest.Challenge("Accepting", 6, 42));
        UserRegistrationRequest request = new UserRegistrationRequest(1, 3, 2, false, 0, resumed.getChallenges());

        JsonObject json = RolltechGson.getGson().toJsonTree(request).getAsJsonObject();

        JsonArray challenges = json.getAsJsonArray("challenges");
        // Checks that the key is absent rather than set to a default such as 0.
        assertFalse(challenges.get(0).getAsJsonObject().has("challengeId"));
        assertEquals(5, challenges.get(0).getAsJsonObject().get("challengerId").getAsInt());
        assertEquals(42, challenges.get(1).getAsJsonObject().get("challengeId").getAsInt());
    }
}
