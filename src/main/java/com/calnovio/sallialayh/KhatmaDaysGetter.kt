/*
 * Getter callback that reads Khatma.days afresh on every invocation, with no caching.
 */
package com.calnovio.sallialayh

internal class KhatmaDaysGetter(private val activity: MainActivity) : Function0<Int> {
    override operator fun invoke(): Int = Khatma.days(activity)
}
