/*
 * Creates a new account via the API with the LOADING screen shown, then either stores it and shows
 * NUMBER_SHOWN or reports the failure message and returns to WELCOME.
 */
package com.raldevex.vpn

import androidx.compose.runtime.MutableState

suspend fun createAccount(
    errorState: MutableState<String?>,
    screenState: MutableState<Screen>,
    api: HttpApiClient,
    vault: Vault,
    accountState: MutableState<String?>,
    createdNumberState: MutableState<String?>
) {
    // Clears any earlier error so it does not outlive this attempt.
    setError(errorState, null)
    setScreen(screenState, Screen.LOADING)

    val result = runCatching { api.accountNew() }

    if (result.isSuccess) {
        val account = result.getOrThrow()
        vault.setAccount(account)
        setAccount(accountState, account)
        setCreatedNumber(createdNumberState, account)
        setScreen(screenState, Screen.NUMBER_SHOWN)
    }

    val e = result.exceptionOrNull()
    if (e != null) {
        setError(errorState, e.message)
        setScreen(screenState, Screen.WELCOME)
    }
}
