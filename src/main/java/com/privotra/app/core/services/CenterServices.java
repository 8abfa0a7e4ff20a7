/*
 * Calls the bowling-center endpoints through Retrofit in the same way as BowlerServices. The
 * constructor injects the shared RestAdapter from RolltechModule's object graph, and each method
 * builds a CenterInterface proxy and forwards its arguments and callback. Nothing is returned or
 * validated here, and results come only through the callback.
 */
package com.privotra.app.core.services;

import com.privotra.app.RolltechModule;
import com.privotra.app.core.interfaces.CenterInterface;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Event;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.Lane;
import com.privotra.app.core.models.League;
import com.privotra.app.util.Callback;

import javax.inject.Inject;

import retrofit.RestAdapter;

public class CenterServices {
	@Inject
	RestAdapter restAdapter;
	
	/**
	 * The object graph must already exist, since injection runs inside the constructor.
	 */
	public CenterServices() {
		RolltechModule.getObjectGraph().inject(this);
	}
	
	/**
	 * Coordinates are boxed Doubles, forwarded unchanged.
	 */
	public void getNearbyCenters(Double latitude, Double longitude, Callback<Center[]> callback) {
		// A fresh proxy is built on every call, and all methods here repeat this step.
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getNearbyCenters(latitude, longitude, callback);
	}
	
	/**
	 * Adds the skip and nbrToTake paging pair to the coordinate lookup of getNearbyCenters.
	 */
	public void getNearbyRolltechCenters(Double latitude, Double longitude, Integer skip, Integer nbrToTake, Callback<Center[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getNearbyRolltechCenters(latitude, longitude, skip, nbrToTake, callback);
	}
	
	public void getActiveCenters(Callback<Center[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getActiveCenters(callback);
	}
	
	public void getRolltechCenters(Integer skip, Integer nbrToTake, Callback<Center[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getRolltechCenters(skip, nbrToTake, callback);
	}
	
	public void getAllCenters(Callback<Center[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getAllCenters(callback);
	}
	
	/**
	 * The name is forwarded as typed; unlike BowlerServices.searchBowlersByName, no search type is
	 * added.
	 */
	public void searchCentersByName(String name, Callback<Center[]> cb) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.searchCentersByName(name, cb);
	}
	
	public void getActiveLanes(Integer centerId, Callback<Lane[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getActiveLanes(centerId, callback);
	}
	
	/**
	 * laneNumber selects a lane within centerId, and the callback gets a single Game.
	 */
	public void getLaneGame(Integer centerId, Integer laneNumber, Callback<Game> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getLaneGame(centerId, laneNumber, callback);
	}
	
	public void getCenter(Integer centerId, Callback<Center> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getCenter(centerId, callback);
	}
	
	/**
	 * getLeagues, getLeaguesActive and getLeaguesInactive take the same arguments and differ only
	 * in the interface method they call.
	 */
	public void getLeagues(Integer centerId, Integer skip, Integer nbrToTake, Callback<League[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getLeagues(centerId, skip, nbrToTake, callback);
	}
	
	/**
	 * The public name getLeaguesActive maps to the interface method getActiveLeagues, so searches
	 * for one name will not find the other.
	 */
	public void getLeaguesActive(Integer centerId, Integer skip, Integer nbrToTake, Callback<League[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getActiveLeagues(centerId, skip, nbrToTake, callback);
	}
	
	public void getLeaguesInactive(Integer centerId, Integer skip, Integer nbrToTake, Callback<League[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getInactiveLeagues(centerId, skip, nbrToTake, callback);
	}
	
	/**
	 * Unlike the paged league methods, this one yields a Center[] callback type and takes no
	 * paging arguments.
	 */
	public void getLeaguesV1(Integer centerId, Callback<Center[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getLeaguesV1(centerId, callback);
	}
	
	/**
	 * Events for one center come back as an Event array.
	 */
	public void getEvents(Integer centerId, Callback<Event[]> callback) {
		CenterInterface centerInterface = restAdapter.create(CenterInterface.class);
		centerInterface.getEvents(centerId, callback);
	}
	
}
