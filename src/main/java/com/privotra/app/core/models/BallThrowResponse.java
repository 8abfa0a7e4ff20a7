package com.privotra.app.core.models;

/**
 * The answer to a posted throw. Callers read nothing from it.
 */
public class BallThrowResponse {
}
