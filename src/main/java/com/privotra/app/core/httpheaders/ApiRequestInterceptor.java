/*
 * Runs as a Retrofit request interceptor, so every outgoing API call is stamped with a fixed
 * application id header and the device id taken from Api.
 */
package com.privotra.app.core.httpheaders;

import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;

import retrofit.RequestInterceptor;

/**
 * Adds the application, device and (when logged in) authorization headers to every API request.
 */
public class ApiRequestInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader(Api.HEADER_APP_ID_KEY, "YOUR_APPLICATION_CODE");
        request.addHeader(Api.HEADER_DEVICE_ID_KEY, Api.API_DEVICE_ID);

        // Session state is read again on each request, so after a login or logout the next call
        // picks up the change without rebuilding the adapter.
        if (RolltechApplication.getSessionManager().isLoggedIn()){
            String keyToken = RolltechApplication.getSessionManager().getKeyToken();
            request.addHeader(Api.HEADER_AUTH_TOKEN_KEY, keyToken);
        }
    }
}
