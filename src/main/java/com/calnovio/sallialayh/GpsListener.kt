/*
 * Receives location updates and hands each new fix to useGpsFinish, together with the shared done
 * flag, activity, location and manager given at construction.
 */
package com.calnovio.sallialayh

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlin.jvm.internal.Ref

@Suppress("DEPRECATION")
class GpsListener(
    private val done: Ref.BooleanRef,
    private val activity: MainActivity,
    private val location: Location,
    private val manager: LocationManager
) : LocationListener {
    override fun onLocationChanged(l: Location) =
        useGpsFinish(done, activity, location, manager, l)
    /**
     * The provider and status callbacks are empty, so only new fixes reach useGpsFinish.
     */
    override fun onProviderDisabled(p: String) {}
    override fun onProviderEnabled(p: String) {}
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(p: String?, st: Int, ex: Bundle?) {}
}
