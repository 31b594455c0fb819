/*
 * Resets to a signed-out state: releases the key on the server when possible, disconnects, wipes
 * the vault and clears account and provisioning state, ending on WELCOME.
 */
package com.raldevex.vpn

import androidx.compose.runtime.MutableState

suspend fun resetAccount(
    vault: Vault,
    accountState: MutableState<String?>,
    provState: MutableState<Provisioning?>,
    api: HttpApiClient,
    vpn: VpnController,
    screenState: MutableState<Screen>
) {
    // Read before the states are set to null below; otherwise release would never run.
    val account = account(accountState)
    val publicKey = provisioning(provState)?.publicKey
    // Failures of release and disconnect are ignored so local state is always cleared.
    if (account != null && publicKey != null) {
        runCatching { api.release(account, publicKey) }
    }
    runCatching { vpn.disconnect() }
    vault.clear()
    setAccount(accountState, null)
    setProvisioning(provState, null)
    setScreen(screenState, Screen.WELCOME)
}
