package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Bound reference to LoginViewModel::dismissUnban.
final class DismissUnbanFunction implements Function0<Unit> {
    private final Object receiver;

    DismissUnbanFunction(Object obj) {
        this.receiver = obj;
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
