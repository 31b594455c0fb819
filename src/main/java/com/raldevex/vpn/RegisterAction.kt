/*
 * Holds registration inputs as a no-argument function object; each invoke forwards the stored
 * scope, states, API client, account and onDone callback to startRegistration and returns its
 * result.
 */
package com.raldevex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RegisterAction(
    private val scope: CoroutineScope,
    private val screenState: MutableState<Screen>,
    private val errorState: MutableState<String?>,
    private val api: HttpApiClient,
    private val account: String,
    private val createdNumberState: MutableState<String?>,
    private val onDone: () -> Unit
) : () -> Any {
    override fun invoke(): Any =
        startRegistration(scope, screenState, errorState, api, account, createdNumberState, onDone)
}
