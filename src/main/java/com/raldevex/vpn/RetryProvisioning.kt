/*
 * Forwards unchanged to provision, so a retry runs exactly the same steps as startProvisioning and
 * refreshProvisioning.
 */
package com.raldevex.vpn

import androidx.compose.runtime.MutableState

suspend fun retryProvisioning(
    accountState: MutableState<String?>,
    errorState: MutableState<String?>,
    screenState: MutableState<Screen>,
    api: HttpApiClient,
    vault: Vault,
    provState: MutableState<Provisioning?>
) {
    provision(accountState, errorState, screenState, api, vault, provState)
}
