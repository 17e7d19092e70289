/*
 * Lets a screen pass the unban code handler as a (String) -> Unit value. Each invoke forwards the
 * text unchanged to onUnbanCodeChange and returns Unit.
 */
package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onUnbanCodeChange.
final class UnbanCodeChangeFunction implements Function1<String, Unit> {
    /**
     * Typed as Object and cast on every call, so a receiver of another type fails only when
     * invoked.
     */
    private final Object receiver;

    UnbanCodeChangeFunction(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public Unit invoke(String code) {
        onUnbanCodeChange(code);
        return Unit.INSTANCE;
    }

    public final void onUnbanCodeChange(String code) {
        ((LoginViewModel) this.receiver).onUnbanCodeChange(code);
    }
}
