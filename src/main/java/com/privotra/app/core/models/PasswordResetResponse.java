/*
 * Declares only one private string field, with no constructor or accessors.
 */
package com.privotra.app.core.models;

public class PasswordResetResponse {
        private String s;
}
