package com.privotra.app.core.httpheaders;

import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;

import retrofit.RequestInterceptor;

/**
 * Adds the application, device and (when logged in) authorization headers to every API request.
 */
public class ApiRequestInterceptor implements RequestInterceptor {

    /**
     * Runs for every request, so the headers always reflect the session state at the moment the
     * request is built.
     */
    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Application-Code", "YOUR_APPLICATION_CODE");
        request.addHeader("Device-Id", Api.API_DEVICE_ID);

        // The token header is added only while logged in; after logout, requests go out without
        // it.
        if (RolltechApplication.getSessionManager().isLoggedIn()){
            String keyToken = RolltechApplication.getSessionManager().getKeyToken();
            request.addHeader("Authorization-Token", keyToken);
        }
    }
}
