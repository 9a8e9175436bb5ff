/*
 * Stateless callback that takes an Int and does nothing with it.
 */
package com.calnovio.sallialayh

internal object PickSubNoOp : (Int) -> Unit {
    override fun invoke(n: Int) {}
}
