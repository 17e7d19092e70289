// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.nativead.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdRevenueListener;
import com.anythink.core.api.StandIn;

/** Renders a blank view; prepare() reports the impression (impressed + revenue) once. */
public class NativeAd {
    private final Context context;
    private ATNativeEventListener eventListener;
    private ATAdRevenueListener revenueListener;
    private boolean impressed;
    private boolean destroyed;

    NativeAd(Context context) {
        this.context = context;
    }

    /**
     * Fixed at true here, while the SDK reports whether the loaded ad is template-rendered.
     */
    public boolean isNativeExpress() { return true; }

    public void setNativeEventListener(ATNativeEventListener listener) { this.eventListener = listener; }

    public void setAdRevenueListener(ATAdRevenueListener listener) { this.revenueListener = listener; }

    /**
     * selfRenderView is ignored here, while the SDK draws the ad's own content into the view.
     */
    public void renderAdContainer(ATNativeAdView view, View selfRenderView) {
        if (destroyed || view == null) return;
        view.addView(new View(context), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void prepare(ATNativeAdView view, ATNativePrepareInfo prepareInfo) {
        if (destroyed || impressed || view == null) return;
        impressed = true;
        ATAdInfo info = StandIn.newAdInfo();
        StandIn.post(() -> { if (eventListener != null) eventListener.onAdImpressed(view, info); });
        StandIn.post(() -> { if (revenueListener != null) revenueListener.onAdRevenuePaid(info); });
    }

    public void onPause() {}

    public void onResume() {}

    public void destory() {
        destroyed = true;
        eventListener = null;
        revenueListener = null;
    }
}
