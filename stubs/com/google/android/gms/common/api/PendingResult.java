/*
 * Stand-in for Google's credentials service (play-services), a sign-in service that cannot run
 * here: only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A finished call: its callback runs on the main thread.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        // Each call posts the callback again; play-services lets a result be consumed only once
        // and throws IllegalStateException after that.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
