/*
 * Holds a titled group of Dhikr items, as built by Remote.adhkar.
 */
package com.calnovio.sallialayh

data class Section(val title: String, val items: List<Dhikr>)
