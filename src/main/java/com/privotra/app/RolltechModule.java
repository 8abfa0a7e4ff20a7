package com.privotra.app;

import com.privotra.app.constants.Api;
import com.privotra.app.core.httpheaders.ApiRequestInterceptor;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.core.services.EventServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.core.services.GuestServices;
import com.privotra.app.util.RolltechGson;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Provides the API host's RestAdapter to the services. Not a singleton: each injection reads the
 * current environment, so a host switched while the app runs is used by the next service made.
 */
@Module(injects = {BowlerServices.class, CenterServices.class, EventServices.class, GameServices.class, GuestServices.class})
public class RolltechModule {
    private static ObjectGraph objectGraph;

    public static synchronized ObjectGraph getObjectGraph() {
        if (objectGraph == null) {
            objectGraph = ObjectGraph.create(new RolltechModule());
        }
        return objectGraph;
    }

    @Provides
    RestAdapter provideRestAdapter() {
        return new RestAdapter.Builder()
                .setEndpoint(Api.getEnvironmentUrl())
                .setRequestInterceptor(new ApiRequestInterceptor())
                .setConverter(new GsonConverter(RolltechGson.getGson()))
                .build();
    }
}
