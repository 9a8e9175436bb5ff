/*
 * Holds a named place's latitude, longitude and an integer method value.
 */
package com.calnovio.sallialayh

data class City(val name: String, val lat: Double, val lon: Double, val method: Int)
