/*
 * Lets a screen pass the unban phone handler as a (String) -> Unit value. Each invoke forwards the
 * text unchanged to onUnbanPhoneChange and returns Unit.
 */
package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onUnbanPhoneChange.
final class UnbanPhoneChangeFunction implements Function1<String, Unit> {
    /**
     * Typed as Object and cast on every call, so a receiver of another type fails only when
     * invoked.
     */
    private final Object receiver;

    UnbanPhoneChangeFunction(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public Unit invoke(String phone) {
        onUnbanPhoneChange(phone);
        return Unit.INSTANCE;
    }

    public final void onUnbanPhoneChange(String phone) {
        ((LoginViewModel) this.receiver).onUnbanPhoneChange(phone);
    }
}
