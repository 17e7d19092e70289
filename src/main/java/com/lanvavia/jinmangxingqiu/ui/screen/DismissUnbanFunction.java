package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to LoginViewModel::dismissUnban.
final class DismissUnbanFunction extends FunctionReferenceImpl implements Function0<Unit> {
    DismissUnbanFunction(Object obj) {
        // Arity 0 matches dismissUnban taking no arguments; the descriptor must change if its
        // signature does.
        super(0, obj, LoginViewModel.class, "dismissUnban", "dismissUnban()V", 0);
    }

    @Override
    public Unit invoke() {
        invoke2();
        return Unit.INSTANCE;
    }

    public final void invoke2() {
        ((LoginViewModel) this.receiver).dismissUnban();
    }
}
