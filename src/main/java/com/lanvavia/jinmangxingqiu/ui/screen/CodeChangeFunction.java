package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onCodeChange.
final class CodeChangeFunction implements Function1<String, Unit> {
    private final Object receiver;

    CodeChangeFunction(Object obj) {
        this.receiver = obj;
    }

    @Override
    public Unit invoke(String str) {
        invoke2(str);
        return Unit.INSTANCE;
    }

    /**
     * The bound receiver is cast on every call, so a receiver that is not a LoginViewModel fails
     * only when invoked.
     */
    public final void invoke2(String p0) {
        ((LoginViewModel) this.receiver).onCodeChange(p0);
    }
}
