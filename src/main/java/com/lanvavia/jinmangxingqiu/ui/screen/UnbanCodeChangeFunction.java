package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to LoginViewModel::onUnbanCodeChange.
final class UnbanCodeChangeFunction extends FunctionReferenceImpl implements Function1<String, Unit> {
    UnbanCodeChangeFunction(Object obj) {
        // Arity 1 and the descriptor must match onUnbanCodeChange's signature: one String in, void
        // out.
        super(1, obj, LoginViewModel.class, "onUnbanCodeChange", "onUnbanCodeChange(Ljava/lang/String;)V", 0);
    }

    @Override
    public Unit invoke(String str) {
        invoke2(str);
        return Unit.INSTANCE;
    }

    public final void invoke2(String p0) {
        ((LoginViewModel) this.receiver).onUnbanCodeChange(p0);
    }
}
