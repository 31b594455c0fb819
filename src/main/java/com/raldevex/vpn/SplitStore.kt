/*
 * Stores SplitSettings as two keys in one private preferences file; save writes the mode's enum
 * name and load parses it with valueOf, so a renamed constant reloads as OFF.
 */
package com.raldevex.vpn

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the split-tunnel settings in SharedPreferences; an unknown stored mode loads
 * as [SplitMode.OFF].
 */
class SplitStore(context: Context) {
    private val prefs = context.getSharedPreferences("meridian_split", Context.MODE_PRIVATE)

    fun load(): SplitSettings {
        val mode = runCatching {
            SplitMode.valueOf(prefs.getString(KEY_MODE, SplitMode.OFF.name)!!)
        }.getOrDefault(SplitMode.OFF)
        // Copies the returned set, since SharedPreferences forbids modifying the instance
        // getStringSet returns.
        val packages = prefs.getStringSet(KEY_PACKAGES, emptySet())!!.toSet()
        return SplitSettings(mode, packages)
    }

    fun save(settings: SplitSettings) {
        prefs.edit()
            .putString(KEY_MODE, settings.mode.name)
            .putStringSet(KEY_PACKAGES, settings.packages)
            .apply()
    }

    private companion object {
        const val KEY_MODE = "mode"
        const val KEY_PACKAGES = "packages"
    }
}
