/*
 * Lazily builds one process-wide Dagger graph from this module, from which SlackRelayService
 * receives its RestAdapter.
 */
package com.privotra.app;

import com.privotra.app.constants.Api;
import com.privotra.app.core.services.SlackRelayService;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;
import retrofit.RestAdapter;

/**
 * Provides the RestAdapter of the purchase and request-error relay host to SlackRelayService.
 */
@Module(injects = {SlackRelayService.class})
public class SlackRelayModule {
    private static ObjectGraph objectGraph;

    // Synchronized so that racing first callers share one graph.
    public static synchronized ObjectGraph getObjectGraph() {
        if (objectGraph == null) {
            objectGraph = ObjectGraph.create(new SlackRelayModule());
        }
        return objectGraph;
    }

    @Provides
    RestAdapter provideRestAdapter() {
        // The endpoint is a fixed constant, not Api.getEnvironmentUrl, so switching environments
        // does not move it.
        return new RestAdapter.Builder().setEndpoint(Api.SLACK_BASE_URL).build();
    }
}
