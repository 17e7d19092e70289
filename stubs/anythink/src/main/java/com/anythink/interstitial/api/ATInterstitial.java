// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdRevenueListener;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.StandIn;
import java.util.Map;

/** A show reports shown, revenue, video start, video end, then closed; the ad must be loaded again. */
public class ATInterstitial {
    private ATInterstitialExListener listener;
    private ATAdRevenueListener revenueListener;
    private boolean ready;

    /**
     * Context and placement are ignored here, unlike in the SDK.
     */
    public ATInterstitial(Context context, String placementId) {}

    public void setAdListener(ATInterstitialExListener listener) { this.listener = listener; }

    public void setAdRevenueListener(ATAdRevenueListener listener) { this.revenueListener = listener; }

    public void setLocalExtra(Map<String, Object> localExtra) {}

    public ATAdStatusInfo checkAdStatus() { return new ATAdStatusInfo(ready); }

    public void load() {
        StandIn.post(() -> {
            if (!StandIn.fill) {
                if (listener != null) listener.onInterstitialAdLoadFail(StandIn.noFill());
                return;
            }
            ready = true;
            if (listener != null) listener.onInterstitialAdLoaded();
        });
    }

    /**
     * Nothing is drawn here: activity and showConfig are ignored and only the callbacks are
     * posted.
     */
    public void show(Activity activity, ATShowConfig showConfig) {
        if (!ready) {
            StandIn.post(() -> { if (listener != null) listener.onInterstitialAdVideoError(StandIn.notReady()); });
            return;
        }
        ready = false;
        ATAdInfo info = StandIn.newAdInfo();
        StandIn.post(() -> { if (listener != null) listener.onInterstitialAdShow(info); });
        StandIn.post(() -> { if (revenueListener != null) revenueListener.onAdRevenuePaid(info); });
        StandIn.post(() -> { if (listener != null) listener.onInterstitialAdVideoStart(info); });
        StandIn.post(() -> { if (listener != null) listener.onInterstitialAdVideoEnd(info); });
        StandIn.post(() -> { if (listener != null) listener.onInterstitialAdClose(info); });
    }
}
