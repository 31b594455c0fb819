package com.raldevex.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drops any remembered package that is no longer installed, and returns the (possibly
 * reduced) settings. Inactive settings are returned unchanged.
 */
fun SplitSettings.pruned(context: Context): SplitSettings {
    if (!isActive) return this
    val pm = context.packageManager
    val kept = packages.filter { pkg ->
        runCatching { pm.getApplicationInfo(pkg, 0) }.isSuccess
    }.toSet()
    // Returns the same instance when nothing was removed, so callers can tell whether the
    // selection changed.
    return if (kept.size != packages.size) copy(packages = kept) else this
}

/**
 * Lists user-facing installed apps (those with a launcher entry), excluding this app,
 * sorted by label.
 */
suspend fun loadInstalledApps(context: Context): List<InstalledApp> = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // One query for every launchable package.
    val launchable = pm.queryIntentActivities(launcherIntent, 0)
        .map { it.activityInfo.packageName }
        .distinct()

    launchable.asSequence()
        .filter { it != context.packageName }
        .map { pkg -> installedAppFor(pm, pkg) }
        .sortedBy { it.label.lowercase() }
        .toList()
}

/**
 * Builds one [InstalledApp]; if the label can't be loaded, it falls back to the package
 * name rather than dropping the app from the list.
 */
private fun installedAppFor(pm: PackageManager, pkg: String): InstalledApp {
    val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
    val label = info?.let { runCatching { pm.getApplicationLabel(it).toString() }.getOrNull() }
        ?: pkg
    return InstalledApp(pkg, label)
}
