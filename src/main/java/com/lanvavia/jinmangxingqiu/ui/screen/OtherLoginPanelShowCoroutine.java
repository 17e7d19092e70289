/*
 * Runs a one-step suspend block that sets a shared MutableState flag to true through
 * LoginScreenKt.setOtherLoginPanelShown. invoke builds a fresh copy with create, bound to the
 * given completion, and runs its body at once. The body never suspends, so its only normal path
 * sets the flag and returns Unit. All copies share the same MutableState, so anything reading that
 * state sees the write.
 */
package com.lanvavia.jinmangxingqiu.ui.screen;

import androidx.compose.runtime.MutableState;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

// Marks the other-login panel as shown once the effect runs.
final class OtherLoginPanelShowCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * Resume point of the state machine. Only 0 is handled, and any other value throws.
     */
    int label;
    private final MutableState<Boolean> shown;

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        // create returns a new instance for each run, so one lambda object can be invoked
        // repeatedly without sharing a label.
        return ((OtherLoginPanelShowCoroutine) (Object) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    OtherLoginPanelShowCoroutine(MutableState<Boolean> shown, Continuation<? super OtherLoginPanelShowCoroutine> continuation) {
        // Arity 2 matches the scope and continuation parameters of Function2.
        super(2, (Continuation) continuation);
        this.shown = shown;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The suspend marker is fetched but unused, since no call here suspends.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (this.label) {
            case 0:
                // If the run was started with a failure result, this rethrows it before the state
                // is touched.
                ResultKt.throwOnFailure(result);
                // Sets the shown flag to true through the state; nothing here sets it
                // back to false.
                LoginScreenKt.setOtherLoginPanelShown(this.shown, true);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // The copy keeps the same shown state and takes the new completion.
        return (Continuation) new OtherLoginPanelShowCoroutine(this.shown, (Continuation) completion);
    }
}
