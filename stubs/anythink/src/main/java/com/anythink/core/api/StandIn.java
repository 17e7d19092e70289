// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

/** Shared helpers of the stand-in (not an SDK API). */
public final class StandIn {
    /** When false, every load answers with its "no fill" failure callback (for tests). */
    public static volatile boolean fill = true;

    private StandIn() {}

    /** Runs r on the main looper after the caller returns, as a real SDK callback would. */
    public static void post(Runnable r) {
        // Not cached: Robolectric may swap the main looper between tests.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A fresh impression: new showId, fixed ecpm and currency. */
    public static ATAdInfo newAdInfo() {
        return new ATAdInfo(UUID.randomUUID().toString(), 10.0, "CNY");
    }

    public static AdError noFill() {
        return new AdError("4001", "stand-in: no fill", "", "");
    }

    public static AdError notReady() {
        return new AdError("4002", "stand-in: ad not ready", "", "");
    }
}
