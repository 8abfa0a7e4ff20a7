/*
 * Each call sends its request model as the serialized body and answers through the Callback. Login
 * goes to a /rolltech session route, while account creation and password reset use /api/v2 bowler
 * routes.
 */
package com.privotra.app.core.interfaces;

import com.privotra.app.core.models.AuthRequest;
import com.privotra.app.core.models.AuthResponse;
import com.privotra.app.core.models.CreateUserRequest;
import com.privotra.app.core.models.CreateUserResponse;
import com.privotra.app.core.models.PasswordResetRequest;
import com.privotra.app.core.models.PasswordResetResponse;
import com.privotra.app.util.Callback;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Interface for the Rolltech login, account creation and password reset endpoints
 */
public interface AuthInterface {

    @POST("/rolltech/api/session")
    void loginWithUser(@Body AuthRequest requestModel, Callback<AuthResponse> callback);

    @POST("/api/v2/bowlers")
    void createUser(@Body CreateUserRequest requestModel, Callback<CreateUserResponse> callback);

    /**
     * The path carries no bowler id, so the account to reset is identified only by the request
     * body.
     */
    @POST("/api/v2/bowlers/ForgottenPassword")
    void resetPassword(@Body PasswordResetRequest requestModel, Callback<PasswordResetResponse> callback);
}
