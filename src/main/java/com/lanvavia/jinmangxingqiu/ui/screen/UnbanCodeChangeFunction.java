package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onUnbanCodeChange.
final class UnbanCodeChangeFunction implements Function1<String, Unit> {
    private final Object receiver;

    UnbanCodeChangeFunction(Object obj) {
        this.receiver = obj;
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
