/*
 * Sends guest-side account requests (login, password reset, sign-up) through a REST adapter that
 * the constructor pulls from the application's object graph. Each public method wraps its
 * arguments in a request model and passes it, with the caller's callback, to an auth interface
 * that is built fresh on every call.
 */
package com.privotra.app.core.services;

import com.privotra.app.RolltechApplication;
import com.privotra.app.RolltechModule;
import com.privotra.app.core.interfaces.AuthInterface;
import com.privotra.app.core.models.AuthRequest;
import com.privotra.app.core.models.CreateUserRequest;
import com.privotra.app.core.models.PasswordResetRequest;
import com.privotra.app.util.Callback;

import javax.inject.Inject;

import retrofit.RestAdapter;

public class GuestServices {

    @Inject
    RestAdapter restAdapter;

    public GuestServices(){
        // Fills restAdapter from the graph, and every method below relies on it, so the graph must
        // be ready before this class is constructed.
        RolltechModule.getObjectGraph().inject(this);
    }

    public void login(String email, String password, String pushToken, Callback callback){
        AuthRequest requestBody = new AuthRequest(email, password, pushToken);
        // The current session is ended before the request is sent, so the user stays logged out
        // even if this login fails.
        RolltechApplication.getSessionManager().logOut();
        getAuthInterface().loginWithUser(requestBody, callback);
    }

    public void resetPassword(String email, Callback callback){
        PasswordResetRequest requestBody = new PasswordResetRequest(email);
        getAuthInterface().resetPassword(requestBody, callback);
    }

    public void createUser(String firstName, String lastName, String email, String password, Callback callback){
        CreateUserRequest requestBody = new CreateUserRequest(firstName, lastName, email, password);
        getAuthInterface().createUser(requestBody, callback);
    }

    private AuthInterface getAuthInterface() {
        // A new auth proxy is created on each call; nothing is cached between requests.
        return restAdapter.create(AuthInterface.class);
    }
}
