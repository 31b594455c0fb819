/*
 * Reapplies provisioning with split settings pruned for the context; any exception is discarded.
 */
package com.raldevex.vpn

import android.content.Context

fun reapplySplit(
    vpn: VpnController,
    provisioning: Provisioning,
    settings: SplitSettings,
    context: Context
) {
    runCatching { vpn.reapply(provisioning, settings.pruned(context)) }
}
