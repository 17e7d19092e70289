/*
 * Removes a banner screen's lifecycle observer when its Compose effect is disposed, so the
 * observer gets no lifecycle events after the screen leaves.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class BannerLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
