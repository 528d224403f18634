/*
 * Stand-in for the crash reporter, which cannot run here: exceptions go to the log.
 */
package com.crashlytics.android;

import timber.log.Timber;

public final class Crashlytics {

    public static void logException(Throwable throwable) {
        Timber.e(throwable, "Non-fatal exception");
    }
}
