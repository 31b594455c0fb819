package com.raldevex.vpn

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Adapts the VPN permission activity result to a function object, passing the captured controller,
 * provisioning, settings, context and error state to onVpnResult.
 */
class VpnResultCallback(
    private val controller: VpnController,
    private val provisioning: Provisioning,
    private val settings: SplitSettings,
    private val context: Context,
    private val errorState: MutableState<String?>
) : (ActivityResult) -> Any {
    override fun invoke(result: ActivityResult): Any = onVpnResult(controller, provisioning, settings, context, errorState, result)
}
