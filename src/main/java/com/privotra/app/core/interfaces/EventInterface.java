/*
 * Reads upcoming events and, for one event id, its standings or participating centers, each
 * through an asynchronous Retrofit call that returns void and answers through the Callback.
 */
package com.privotra.app.core.interfaces;

import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Event;
import com.privotra.app.core.models.Standing;
import com.privotra.app.util.Callback;

import retrofit.http.GET;
import retrofit.http.Path;

public interface EventInterface {

    @GET("/rolltech/api/events/upcoming")
    void getUpcomingEvents(Callback<Event[]> callback);

    @GET("/rolltech/api/events/{id}/standings")
    void getEventStandings(@Path("id") Integer eventId, Callback<Standing[]> callback);

    @GET("/rolltech/api/events/{id}/centers")
    void getEventCenters(@Path("id") Integer eventId, Callback<Center[]> callback);


}
