package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to LoginViewModel::onPhoneChange.
final class PhoneChangeFunction extends FunctionReferenceImpl implements Function1<String, Unit> {
    PhoneChangeFunction(Object obj) {
        // The descriptor must match onPhoneChange's signature: one String, returning void.
        super(1, obj, LoginViewModel.class, "onPhoneChange", "onPhoneChange(Ljava/lang/String;)V", 0);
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
