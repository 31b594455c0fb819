/*
 * Only forwards its arguments to provision; changing the provisioning flow there affects start,
 * retry and refresh alike.
 */
package com.raldevex.vpn

import androidx.compose.runtime.MutableState

suspend fun startProvisioning(
    accountState: MutableState<String?>,
    errorState: MutableState<String?>,
    screenState: MutableState<Screen>,
    api: HttpApiClient,
    vault: Vault,
    provState: MutableState<Provisioning?>
) {
    provision(accountState, errorState, screenState, api, vault, provState)
}
