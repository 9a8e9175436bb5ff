/*
 * Getter callback that reads Nudges.fastMin afresh on every invocation, with no caching.
 */
package com.calnovio.sallialayh

internal class FastMinGetter(private val activity: MainActivity) : Function0<Int> {
    override operator fun invoke(): Int = Nudges.fastMin(activity)
}
