// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.banner.api;

import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.AdError;

public interface ATBannerExListener {
    void onBannerLoaded();

    void onBannerFailed(AdError adError);

    void onBannerShow(ATAdInfo adInfo);

    void onBannerClicked(ATAdInfo adInfo);

    void onDeeplinkCallback(boolean isRefresh, ATAdInfo adInfo, boolean isSuccess);

    void onDownloadConfirm(Context context, ATAdInfo adInfo, ATNetworkConfirmInfo networkConfirmInfo);

    void onBannerClose(ATAdInfo adInfo);

    void onBannerAutoRefreshFail(AdError adError);

    void onBannerAutoRefreshed(ATAdInfo adInfo);
}
