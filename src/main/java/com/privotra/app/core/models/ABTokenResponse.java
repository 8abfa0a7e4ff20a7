package com.privotra.app.core.models;

/**
 * Answer to the token login. The body is not read; the session comes in the set-cookie header.
 */
public class ABTokenResponse {
}
