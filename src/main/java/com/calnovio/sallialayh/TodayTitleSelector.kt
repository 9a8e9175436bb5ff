/*
 * Stateless selector, shared as a single object, that maps an Achv to its title.
 */
package com.calnovio.sallialayh

internal object TodayTitleSelector : (Achv) -> CharSequence {
    override fun invoke(it: Achv) = it.title
}
