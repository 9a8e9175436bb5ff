/*
 * Action that does nothing when invoked; it is a singleton object that holds no state.
 */
package com.calnovio.sallialayh

internal object HbNoOpAction : Function0<Unit> {
    override operator fun invoke() {}
}
