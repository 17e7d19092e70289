package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onPhoneChange.
final class PhoneChangeFunction implements Function1<String, Unit> {
    private final Object receiver;

    PhoneChangeFunction(Object obj) {
        this.receiver = obj;
    }

    @Override
    public Unit invoke(String str) {
        invoke2(str);
        return Unit.INSTANCE;
    }

    /**
     * Forwards the text as given, with no trimming or checks.
     */
    public final void invoke2(String p0) {
        ((LoginViewModel) this.receiver).onPhoneChange(p0);
    }
}
