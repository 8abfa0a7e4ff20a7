package com.privotra.app.core.models;

/**
 * Stands for an Action Bowling answer whose body is not read.
 */
public class ABEmptyResponse {
}
