/*
 * Passes all six arguments straight to provision without adding any step, so refreshing behaves
 * identically to starting provisioning.
 */
package com.raldevex.vpn

import androidx.compose.runtime.MutableState

suspend fun refreshProvisioning(
    accountState: MutableState<String?>,
    errorState: MutableState<String?>,
    screenState: MutableState<Screen>,
    api: HttpApiClient,
    vault: Vault,
    provState: MutableState<Provisioning?>
) {
    provision(accountState, errorState, screenState, api, vault, provState)
}
