// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdRevenueListener;
import com.anythink.core.api.StandIn;
import java.util.Map;

/** Loads answer at once (the timeout is unused); a show reports shown, revenue, then dismissed. */
public class ATSplashAd {
    private ATSplashExListener listener;
    private ATAdRevenueListener revenueListener;
    private boolean ready;

    /**
     * Context and placement id are dropped here; the SDK loads for the placement the id names.
     */
    public ATSplashAd(Context context, String placementId, ATSplashExListener listener, int fetchAdTimeout) {
        this.listener = listener;
    }

    public void setAdListener(ATSplashExListener listener) { this.listener = listener; }

    public void setAdRevenueListener(ATAdRevenueListener listener) { this.revenueListener = listener; }

    public void setLocalExtra(Map<String, Object> localExtra) {}

    // Only ever handed null by the app; typed loosely.
    public void setAdDownloadListener(Object listener) {}

    public void setAdSourceStatusListener(Object listener) {}

    public void setAdMultipleLoadedListener(Object listener) {}

    public boolean isAdReady() { return ready; }

    public void loadAd() {
        StandIn.post(() -> {
            if (!StandIn.fill) {
                if (listener != null) listener.onNoAdError(StandIn.noFill());
                return;
            }
            ready = true;
            if (listener != null) listener.onAdLoaded(false);
        });
    }

    /**
     * Nothing is drawn into container, which the SDK fills with the splash ad; activity is ignored
     * too.
     */
    public void show(Activity activity, ViewGroup container) {
        if (!ready) {
            StandIn.post(() -> { if (listener != null) listener.onNoAdError(StandIn.notReady()); });
            return;
        }
        ready = false;
        ATAdInfo info = StandIn.newAdInfo();
        StandIn.post(() -> { if (listener != null) listener.onAdShow(info); });
        StandIn.post(() -> { if (revenueListener != null) revenueListener.onAdRevenuePaid(info); });
        StandIn.post(() -> { if (listener != null) listener.onAdDismiss(info, new ATSplashAdExtraInfo()); });
    }
}
