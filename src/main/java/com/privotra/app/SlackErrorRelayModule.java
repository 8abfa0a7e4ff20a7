/*
 * Lazily builds one process-wide Dagger graph from this module, through which
 * SlackErrorRelayService receives a RestAdapter aimed at a fixed host.
 */
package com.privotra.app;

import com.privotra.app.constants.Api;
import com.privotra.app.core.services.SlackErrorRelayService;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;
import retrofit.RestAdapter;

/**
 * Provides the RestAdapter of the error relay host to SlackErrorRelayService.
 */
@Module(injects = {SlackErrorRelayService.class})
public class SlackErrorRelayModule {
    private static ObjectGraph objectGraph;

    // Synchronized, so concurrent first calls still create a single graph.
    public static synchronized ObjectGraph getObjectGraph() {
        if (objectGraph == null) {
            objectGraph = ObjectGraph.create(new SlackErrorRelayModule());
        }
        return objectGraph;
    }

    @Provides
    RestAdapter provideRestAdapter() {
        // No interceptor or converter is set, so the builder's defaults apply, unlike
        // RolltechModule.
        return new RestAdapter.Builder().setEndpoint(Api.SLACK_ERROR_URL).build();
    }
}
