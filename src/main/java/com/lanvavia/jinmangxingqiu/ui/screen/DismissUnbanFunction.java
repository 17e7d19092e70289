/*
 * Lets a caller hold the receiver's dismissUnban as a () -> Unit value. Each invoke calls it
 * exactly once and returns Unit.
 */
package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Bound reference to LoginViewModel::dismissUnban.
final class DismissUnbanFunction implements Function0<Unit> {
    /**
     * Cast to LoginViewModel at call time, so a receiver of another type fails only when invoked.
     */
    private final Object receiver;

    DismissUnbanFunction(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public Unit invoke() {
        dismissUnban();
        return Unit.INSTANCE;
    }

    public final void dismissUnban() {
        ((LoginViewModel) this.receiver).dismissUnban();
    }
}
