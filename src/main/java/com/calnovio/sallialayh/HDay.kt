package com.calnovio.sallialayh

/** A Hijri date: year, month, day. */
data class HDay(val y: Int, val m: Int, val d: Int)
