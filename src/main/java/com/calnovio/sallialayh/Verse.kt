/*
 * Holds one verse's text with its surah number and reference string.
 */
package com.calnovio.sallialayh

data class Verse(val text: String, val surah: Int, val ref: String)
