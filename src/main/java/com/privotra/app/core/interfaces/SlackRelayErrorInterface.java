/*
 * Posts a SlackErrorRelayService.Message to an incoming-webhook path and hands the raw reply to
 * the Callback as a String.
 */
package com.privotra.app.core.interfaces;

import com.privotra.app.core.services.SlackErrorRelayService;
import com.privotra.app.util.Callback;

import retrofit.http.Body;
import retrofit.http.POST;

public interface SlackRelayErrorInterface {
    @POST("/incoming-webhook")
    void error(@Body SlackErrorRelayService.Message message, Callback<String> callback);
}
