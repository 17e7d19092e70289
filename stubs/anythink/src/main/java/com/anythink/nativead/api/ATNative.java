// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.nativead.api;

import android.content.Context;
import com.anythink.core.api.StandIn;
import java.util.Map;

/** Each request answers at once with one template-rendered ad, handed out once by getNativeAd(). */
public class ATNative {
    private final Context context;
    private ATNativeNetworkListener listener;
    private NativeAd cached;

    /**
     * The placement id is ignored here, unlike in the SDK.
     */
    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {}

    /**
     * Requests here never reach a network.
     */
    public void makeAdRequest() {
        StandIn.post(() -> {
            if (listener == null) return;
            if (!StandIn.fill) {
                listener.onNativeAdLoadFail(StandIn.noFill());
                return;
            }
            cached = new NativeAd(context);
            listener.onNativeAdLoaded();
        });
    }

    public NativeAd getNativeAd() {
        NativeAd ad = cached;
        cached = null;
        return ad;
    }

    public void destroyAd() {
        listener = null;
        cached = null;
    }
}
