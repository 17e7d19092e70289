/*
 * Runs the cleanup when the composition effect ends: it unregisters the revenue observer, cancels
 * each pending report job, then empties the map.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.ad.AdListeners
import java.util.concurrent.ConcurrentHashMap

private class PendingReportsDisposable(
    private val observer: AdListeners.RevenueObserver,
    private val pendingReports: ConcurrentHashMap<String, PendingReport>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        AdListeners.removeRevenueObserver(observer)
        // Each job is cancelled before clear(), so no job leaves the map while it is still
        // running.
        pendingReports.values.forEach { it.job.cancel() }
        pendingReports.clear()
    }
}
