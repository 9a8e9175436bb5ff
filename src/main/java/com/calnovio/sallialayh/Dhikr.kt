/*
 * Holds one remembrance text plus an optional note, virtue and source, each empty by default.
 */
package com.calnovio.sallialayh

data class Dhikr(
    val text: String,
    val note: String = "",
    val virtue: String = "",
    val source: String = ""
)
