package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onUnbanPhoneChange.
final class UnbanPhoneChangeFunction implements Function1<String, Unit> {
    private final Object receiver;

    UnbanPhoneChangeFunction(Object obj) {
        this.receiver = obj;
    }

    @Override
    public Unit invoke(String str) {
        invoke2(str);
        return Unit.INSTANCE;
    }

    /**
     * The receiver is the object bound at construction; anything other than a LoginViewModel fails
     * this cast.
     */
    public final void invoke2(String p0) {
        ((LoginViewModel) this.receiver).onUnbanPhoneChange(p0);
    }
}
