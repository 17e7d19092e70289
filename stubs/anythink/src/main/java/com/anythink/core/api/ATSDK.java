// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.core.api;

import android.content.Context;
import java.util.List;

/**
 * Every method here does nothing, unlike in the SDK.
 */
public final class ATSDK {
    private ATSDK() {}

    public static void setNetworkLogDebug(boolean debug) {}

    public static void integrationChecking(Context context) {}

    public static void setPersonalizedAdStatus(int status) {}

    public static void init(Context context, String appId, String appKey) {}

    public static void start() {}

    public static void setFilterAdSourceIdList(String placementId, List<String> adSourceIds) {}
}
