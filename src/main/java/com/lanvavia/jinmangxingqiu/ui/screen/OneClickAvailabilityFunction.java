/*
 * Lets a caller hold onOneClickAvailability as a (Boolean) -> Unit value. The boxed invoke unboxes
 * the flag and passes it to the primitive overload.
 */
package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onOneClickAvailability.
final class OneClickAvailabilityFunction implements Function1<Boolean, Unit> {
    private final Object receiver;

    OneClickAvailabilityFunction(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public Unit invoke(Boolean available) {
        // A null Boolean throws NullPointerException here, because the primitive overload cannot
        // take null.
        invoke(available.booleanValue());
        return Unit.INSTANCE;
    }

    /**
     * Does the actual forwarding, so callers typed as this class can pass a primitive without
     * boxing.
     */
    public final void invoke(boolean available) {
        ((LoginViewModel) this.receiver).onOneClickAvailability(available);
    }
}
