package com.calnovio.sallialayh

/** مناسبة إسلامية في شهر هجري، من يوم إلى يوم. */
data class Occasion(val month: Int, val from: Int, val to: Int, val name: String, val major: Boolean)
