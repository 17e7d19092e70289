package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to LoginViewModel::onOneClickAvailability.
final class OneClickAvailabilityFunction extends FunctionReferenceImpl implements Function1<Boolean, Unit> {
    OneClickAvailabilityFunction(Object obj) {
        // Arity 1 and the descriptor must match onOneClickAvailability's signature: one boolean,
        // returning void.
        super(1, obj, LoginViewModel.class, "onOneClickAvailability", "onOneClickAvailability(Z)V", 0);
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
