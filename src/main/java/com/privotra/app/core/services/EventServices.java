/*
 * Fetches upcoming events and, for one event id, that event's centers or standings from the REST
 * backend. Each method creates an EventInterface proxy from the injected RestAdapter and passes
 * the caller's callback straight to it, so results and errors reach the caller only through that
 * callback.
 */
package com.privotra.app.core.services;

import com.privotra.app.RolltechModule;
import com.privotra.app.core.interfaces.EventInterface;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Event;
import com.privotra.app.core.models.Standing;
import com.privotra.app.util.Callback;

import javax.inject.Inject;

import retrofit.RestAdapter;

public class EventServices {

	@Inject
	RestAdapter restAdapter;

	public EventServices() {
		// Fills restAdapter from the object graph, which must already exist when an instance is
		// built.
		RolltechModule.getObjectGraph().inject(this);
	}

    public void getUpcomingEvents(Callback<Event[]> callback) {
        EventInterface eventInterface = restAdapter.create(EventInterface.class);
        eventInterface.getUpcomingEvents(callback);
    }

    public void getEventCenters(Integer eventId, Callback<Center[]> callback) {
        EventInterface eventInterface = restAdapter.create(EventInterface.class);
        eventInterface.getEventCenters(eventId, callback);
    }

    public void getEventStandings(Integer eventId, Callback<Standing[]> callback) {
        EventInterface eventInterface = restAdapter.create(EventInterface.class);
        eventInterface.getEventStandings(eventId, callback);
    }

}
