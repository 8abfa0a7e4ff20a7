/*
 * Sends a SlackRelayService.Message body to an incoming-webhook path, with the reply delivered to
 * the Callback as a plain String.
 */
package com.privotra.app.core.interfaces;

import com.privotra.app.core.services.SlackRelayService;
import com.privotra.app.util.Callback;

import retrofit.http.Body;
import retrofit.http.POST;

public interface SlackRelayInterface {
    @POST("/incoming-webhook")
    void message(@Body SlackRelayService.Message messageModel, Callback<String> callback);
}
