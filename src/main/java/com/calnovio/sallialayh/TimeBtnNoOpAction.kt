/*
 * Action that does nothing when invoked; it is a singleton object that holds no state.
 */
package com.calnovio.sallialayh

private object TimeBtnNoOpAction : Function0<Unit> {
    override operator fun invoke() {}
}
