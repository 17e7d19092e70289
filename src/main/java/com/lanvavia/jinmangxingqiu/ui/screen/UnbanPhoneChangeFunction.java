package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to LoginViewModel::onUnbanPhoneChange.
final class UnbanPhoneChangeFunction extends FunctionReferenceImpl implements Function1<String, Unit> {
    UnbanPhoneChangeFunction(Object obj) {
        super(1, obj, LoginViewModel.class, "onUnbanPhoneChange", "onUnbanPhoneChange(Ljava/lang/String;)V", 0);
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
