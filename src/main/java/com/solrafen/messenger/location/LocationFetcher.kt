package com.solrafen.messenger.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.ContextCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * One-shot "last known location" source. Reads the platform's cached fixes across the enabled providers.
 *
 * Returns null when the coarse location permission is missing, no provider has a fix, or the lookups throw.
 */
@Singleton
class LocationFetcher @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** True when the coarse location permission is granted. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The best last-known fix across all enabled providers, or null. Requires the location permission; a provider
     * whose lookup throws is skipped.
     */
    suspend fun lastLocation(): Location? {
        // Reading last-known locations without the permission throws SecurityException, so the
        // missing-permission case returns null first.
        if (!hasPermission()) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are asked. Null fixes and failed lookups are dropped, so an empty
        // list gives null. For example, accuracies of 5, 20 and 0 become keys −5, −20 and −∞, so
        // the 5 m fix wins.
        val fixes = lm.getProviders(true).mapNotNull { provider ->
            runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
        }
        // Prefer the most accurate (lowest reported error radius) — a 0.0 accuracy means the provider didn't report
        // one, so treat that as worst rather than best.
        return fixes.maxByOrNull { if (it.accuracy == 0f) Float.NEGATIVE_INFINITY else -it.accuracy }
    }

}
