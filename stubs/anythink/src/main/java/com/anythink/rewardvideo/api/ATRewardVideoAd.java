// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdRevenueListener;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.StandIn;
import java.util.Map;

/** A show reports play start, revenue, play end, reward, then closed; the ad must be loaded again. */
public class ATRewardVideoAd {
    private ATRewardVideoExListener listener;
    private ATAdRevenueListener revenueListener;
    private boolean ready;

    public ATRewardVideoAd(Context context, String placementId) {}

    public void setAdListener(ATRewardVideoExListener listener) { this.listener = listener; }

    public void setAdRevenueListener(ATAdRevenueListener listener) { this.revenueListener = listener; }

    public void setLocalExtra(Map<String, Object> localExtra) {}

    public boolean isAdReady() { return ready; }

    /**
     * Fill rests only on StandIn.fill, not on an ad fetched for the placement as in the SDK.
     */
    public void load() {
        StandIn.post(() -> {
            if (!StandIn.fill) {
                if (listener != null) listener.onRewardedVideoAdFailed(StandIn.noFill());
                return;
            }
            ready = true;
            if (listener != null) listener.onRewardedVideoAdLoaded();
        });
    }

    /**
     * No video is shown and both arguments are ignored, unlike the SDK, which plays the ad full
     * screen.
     */
    public void show(Activity activity, ATShowConfig showConfig) {
        ATAdInfo info = StandIn.newAdInfo();
        if (!ready) {
            StandIn.post(() -> { if (listener != null) listener.onRewardedVideoAdPlayFailed(StandIn.notReady(), info); });
            return;
        }
        ready = false;
        StandIn.post(() -> { if (listener != null) listener.onRewardedVideoAdPlayStart(info); });
        StandIn.post(() -> { if (revenueListener != null) revenueListener.onAdRevenuePaid(info); });
        StandIn.post(() -> { if (listener != null) listener.onRewardedVideoAdPlayEnd(info); });
        StandIn.post(() -> { if (listener != null) listener.onReward(info); });
        StandIn.post(() -> { if (listener != null) listener.onRewardedVideoAdClosed(info); });
    }
}
