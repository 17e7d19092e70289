/*
 * Holds the lifecycle owner and observer that a Compose effect pairs together, so that dispose can
 * detach exactly that observer. It never adds the observer itself.
 */
package com.lanvavia.jinmangxingqiu.ui.screen;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

// Removes the login screen's lifecycle observer when the effect leaves composition.
public final class LoginDisposable implements DisposableEffectResult {
    private final LifecycleOwner lifecycleOwner;
    private final LifecycleEventObserver observer;

    public LoginDisposable(LifecycleOwner lifecycleOwner, LifecycleEventObserver observer) {
        this.lifecycleOwner = lifecycleOwner;
        this.observer = observer;
    }

    @Override
    public void dispose() {
        // Reads the owner's lifecycle when dispose runs rather than when this object is built.
        this.lifecycleOwner.getLifecycle().removeObserver(this.observer);
    }
}
