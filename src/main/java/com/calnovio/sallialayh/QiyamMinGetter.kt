/*
 * Getter callback that reads Nudges.qiyamMin afresh on every invocation, with no caching.
 */
package com.calnovio.sallialayh

internal class QiyamMinGetter(private val activity: MainActivity) : Function0<Int> {
    override operator fun invoke(): Int = Nudges.qiyamMin(activity)
}
