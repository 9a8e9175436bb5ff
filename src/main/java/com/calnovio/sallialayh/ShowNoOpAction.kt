/*
 * Callback that accepts a String and discards it; invoking it does nothing.
 */
package com.calnovio.sallialayh

internal object ShowNoOpAction : Function1<String, Unit> {
    override operator fun invoke(it: String) {}
}
