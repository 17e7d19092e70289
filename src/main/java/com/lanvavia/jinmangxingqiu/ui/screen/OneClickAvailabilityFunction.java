package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onOneClickAvailability.
final class OneClickAvailabilityFunction implements Function1<Boolean, Unit> {
    private final Object receiver;

    OneClickAvailabilityFunction(Object obj) {
        this.receiver = obj;
    }

    @Override
    public Unit invoke(Boolean bool) {
        // A null Boolean throws here when unboxed.
        invoke(bool.booleanValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean p0) {
        ((LoginViewModel) this.receiver).onOneClickAvailability(p0);
    }
}
