/*
 * Shows AdhkarView as the whole screen, with the window forced to right-to-left layout after
 * Ui.apply runs.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.os.Bundle
import android.view.View

// شاشة الأذكار.
class AdhkarActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.apply(this)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(AdhkarView(this))
    }
}
