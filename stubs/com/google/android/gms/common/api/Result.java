/*
 * Stand-in for Google's credentials service (play-services), a sign-in service that cannot run
 * here: only the members the app calls.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
