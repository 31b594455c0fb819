package com.raldevex.vpn

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun setError(state: MutableState<String?>, value: String?) { state.value = value }
fun setScreen(state: MutableState<Screen>, value: Screen) { state.value = value }
fun setAccount(state: MutableState<String?>, value: String?) { state.value = value }
fun setCreatedNumber(state: MutableState<String?>, value: String?) { state.value = value }
fun setProvisioning(state: MutableState<Provisioning?>, value: Provisioning?) { state.value = value }
fun account(state: MutableState<String?>): String? = state.value
fun provisioning(state: MutableState<Provisioning?>): Provisioning? = state.value

/**
 * Resolves this device's keys for the account (the stored private key is kept, else a new pair is
 * made) and shows HOME; without paid time it shows TOPUP, on other errors ENTER to try again.
 */
suspend fun provision(
    accountState: MutableState<String?>,
    errorState: MutableState<String?>,
    screenState: MutableState<Screen>,
    api: HttpApiClient,
    vault: Vault,
    provState: MutableState<Provisioning?>
) {
    // LOADING is shown before the network call.
    setScreen(screenState, Screen.LOADING)
    // The stored private key is reused, so the server sees the same public key for this device
    // rather than a new one that counts against the device limit.
    val keys = provisioning(provState)?.let { ClientKeys(it.privateKey) } ?: ClientKeys()
    runCatching { api.resolve(account(accountState).orEmpty(), keys) }
        .onSuccess {
            // Written to the Vault before the screen changes, so a restart finds it.
            vault.setProvisioning(it)
            setProvisioning(provState, it)
            setError(errorState, null)
            setScreen(screenState, Screen.HOME)
        }
        .onFailure {
            setError(errorState, it.message)
            // Only status 402 leads to TOPUP. Any other failure, including a network error that is
            // not an ApiError, goes to ENTER. On failure the Vault and provState keep what they
            // held.
            setScreen(screenState, if ((it as? ApiError)?.status == 402) Screen.TOPUP else Screen.ENTER)
        }
}

/** Leaves the created-number screen: the number has been seen, and onDone goes on from there. */
fun startRegistration(
    scope: CoroutineScope,
    screenState: MutableState<Screen>,
    errorState: MutableState<String?>,
    api: HttpApiClient,
    account: String,
    createdNumberState: MutableState<String?>,
    onDone: () -> Unit
): Job = scope.launch {
    // The old error is cleared before onDone continues.
    setError(errorState, null)
    onDone()
}

/** The items of NUMBER_SHOWN: the new account number and the button that continues with it. */
fun buildAccountList(
    screenState: MutableState<Screen>,
    scope: CoroutineScope,
    api: HttpApiClient,
    account: String,
    errorState: MutableState<String?>,
    createdNumberState: MutableState<String?>,
    listScope: LazyListScope
): Any = listScope.run {
    item { Text("Номер вашего аккаунта") }
    item { Text(account, fontSize = 28.sp) }
    item { Text("Сохраните его: только по нему можно войти снова.") }
    errorState.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
    item {
        // The onDone here clears createdNumber, which turns NUMBER_SHOWN into provisioning in
        // MainActivity.
        Button(onClick = {
            RegisterAction(scope, screenState, errorState, api, account, createdNumberState) {
                setCreatedNumber(createdNumberState, null)
            }()
        }) { Text("Продолжить") }
    }
}

/** The VPN permission's answer: connect when granted, else say that it was refused. */
fun onVpnResult(
    controller: VpnController,
    provisioning: Provisioning,
    settings: SplitSettings,
    context: Context,
    errorState: MutableState<String?>,
    result: ActivityResult
): Any =
    if (result.resultCode == Activity.RESULT_OK) controller.connect(provisioning, settings.pruned(context))
    else setError(errorState, "Нет разрешения на VPN")
