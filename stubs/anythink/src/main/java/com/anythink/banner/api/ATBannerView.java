// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.banner.api;

import android.content.Context;
import android.widget.FrameLayout;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdRevenueListener;
import com.anythink.core.api.StandIn;
import java.util.Map;

/** Loads answer at once; the impression (shown + revenue) is reported once the loaded view is attached to a window. */
public class ATBannerView extends FrameLayout {
    private ATBannerExListener listener;
    private ATAdRevenueListener revenueListener;
    private boolean loaded;
    private boolean impressed;

    public ATBannerView(Context context) {
        super(context);
    }

    /**
     * The placement is ignored here, while the SDK loads ads for it.
     */
    public void setPlacementId(String placementId) {}

    public void setBannerAdListener(ATBannerExListener listener) { this.listener = listener; }

    public void setAdRevenueListener(ATAdRevenueListener listener) { this.revenueListener = listener; }

    public void setLocalExtra(Map<String, Object> localExtra) {}

    /**
     * Loads here reach no network: they succeed unless StandIn.fill is false.
     */
    public void loadAd() {
        StandIn.post(() -> {
            if (!StandIn.fill) {
                if (listener != null) listener.onBannerFailed(StandIn.noFill());
                return;
            }
            loaded = true;
            impressed = false;
            if (listener != null) listener.onBannerLoaded();
            maybeImpress();
        });
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        loaded = false;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        maybeImpress();
    }

    private void maybeImpress() {
        if (!loaded || impressed || !isAttachedToWindow()) return;
        impressed = true;
        ATAdInfo info = StandIn.newAdInfo();
        StandIn.post(() -> { if (listener != null) listener.onBannerShow(info); });
        StandIn.post(() -> { if (revenueListener != null) revenueListener.onAdRevenuePaid(info); });
    }
}
