/*
 * Lets a screen pass the phone input handler as a (String) -> Unit value. Each invoke forwards the
 * text unchanged to onPhoneChange and returns Unit.
 */
package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onPhoneChange.
final class PhoneChangeFunction implements Function1<String, Unit> {
    /**
     * Typed as Object and cast on every call, so a receiver of another type fails only when
     * invoked.
     */
    private final Object receiver;

    PhoneChangeFunction(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public Unit invoke(String phone) {
        onPhoneChange(phone);
        return Unit.INSTANCE;
    }

    public final void onPhoneChange(String phone) {
        ((LoginViewModel) this.receiver).onPhoneChange(phone);
    }
}
