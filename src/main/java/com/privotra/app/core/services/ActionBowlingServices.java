/*
 * Sends Action Bowling API requests through a Retrofit RestAdapter whose endpoint is
 * Api.getActionBowlingUrl(). The constructor builds the adapter and one ActionBowlingInterface
 * proxy, and every public method forwards its arguments and callback to the matching proxy method.
 * Results therefore arrive asynchronously through the callback rather than as a return value. A
 * request interceptor copies any cookies that the Android WebView CookieManager holds for the same
 * URL onto each outgoing request.
 */
package com.privotra.app.core.services;

import android.webkit.CookieManager;

import com.privotra.app.constants.Api;
import com.privotra.app.core.interfaces.ActionBowlingInterface;
import com.privotra.app.core.models.ABBowlerContests;
import com.privotra.app.core.models.ABCenterAllowedResponse;
import com.privotra.app.core.models.ABEmptyResponse;
import com.privotra.app.core.models.ABGameContestResponse;
import com.privotra.app.core.models.ABGameRequest;
import com.privotra.app.core.models.ABGameScoreRequest;
import com.privotra.app.core.models.ABLaneAd;
import com.privotra.app.core.models.ABResponse;
import com.privotra.app.core.models.ABScoreRequest;
import com.privotra.app.core.models.ABTokenRequest;
import com.privotra.app.core.models.ABTokenResponse;
import com.privotra.app.util.Callback;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class ActionBowlingServices {
	/**
	 * Kept after construction only as the source of the service proxy; no method uses it directly.
	 */
	RestAdapter restAdapter;
	ActionBowlingInterface service;

	public ActionBowlingServices() {
		restAdapter = new RestAdapter.Builder()
				.setEndpoint(Api.getActionBowlingUrl())
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.setRequestInterceptor(new RequestInterceptor() {
					// Runs for every request, so cookies stored after this object was built are
					// still sent.
					@Override
					public void intercept(RequestFacade request) {
						// Forward the web session cookies to the API
						String cookie = CookieManager.getInstance().getCookie(
								Api.getActionBowlingUrl());
						// getCookie returns null when no cookie is stored for the URL, and the
						// header is then left out.
						if (cookie != null) {
							request.addHeader("Cookie", cookie);
						}
					}
				}).build();
		// Created once and shared by all calls on this instance.
		service = restAdapter.create(ActionBowlingInterface.class);
	}

	public void getActionBowler(Integer userId,
			Callback<ABResponse> callback) {
		service.getActionBowler(userId, callback);
	}
		
	public void tokenLogin(ABTokenRequest request, Callback<ABTokenResponse> callback) {
		service.tokenLogin(request, callback);
	}
	
	public void getBowlerContests(Callback<ABBowlerContests> callback) {
		// The first argument is always the string "true", and callers cannot change it.
		service.getBowlerContests("true", callback);
	}
	public void getBowlerCenterContests(Integer centerId, Callback<ABBowlerContests> callback) {
		// Passes the same fixed "true" first argument as getBowlerContests, followed by the center
		// id.
		service.getBowlerCenterContests("true", centerId, callback);
	}
	public void getCenterAllowed(Integer centerId, Callback<ABCenterAllowedResponse> callback) {
		service.getCenterAllowed(centerId, callback);
	}
	public void postScores(String contestId, ABScoreRequest scoreRequest, Callback<ABEmptyResponse> callback) {
		service.postScores(contestId, scoreRequest, callback);
	}
	public void getLaneAd(Callback<ABLaneAd> callback) {
		service.getLaneAd(callback);
	}
	public void postGame(ABGameRequest gameRequest, Callback<ABEmptyResponse> callback) {
		service.postGame(gameRequest, callback);
	}
	public void postGameScore(ABGameScoreRequest gameScoreRequest, Callback<ABGameContestResponse> callback) {
		service.postGameScore(gameScoreRequest, callback);
	}
	public void getGameContests(Integer gameId, Callback<ABGameContestResponse> callback) {
		service.getGameContests(gameId, callback);
	}
	public void deleteGame(Integer gameId, Callback<ABEmptyResponse> callback) {
		service.deleteGame(gameId, callback);
	}
}
