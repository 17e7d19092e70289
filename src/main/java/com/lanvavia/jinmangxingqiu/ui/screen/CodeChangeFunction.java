/*
 * Lets a screen pass the login code handler as a (String) -> Unit value. Each invoke hands the
 * text unchanged to the receiver's onCodeChange and returns Unit.
 */
package com.lanvavia.jinmangxingqiu.ui.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Bound reference to LoginViewModel::onCodeChange.
final class CodeChangeFunction implements Function1<String, Unit> {
    /**
     * Typed as Object and cast on every call, so a receiver of another type fails with
     * ClassCastException only when invoked.
     */
    private final Object receiver;

    CodeChangeFunction(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public Unit invoke(String code) {
        onCodeChange(code);
        return Unit.INSTANCE;
    }

    public final void onCodeChange(String code) {
        ((LoginViewModel) this.receiver).onCodeChange(code);
    }
}
