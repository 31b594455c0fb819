/*
 * Runs the whole app as one Compose screen: onCreate loads the stored account, Provisioning and
 * split settings into snapshot state, and a when over screen.value decides what is drawn. Button
 * handlers launch suspend helpers on the composition's coroutine scope and hand them the screen,
 * error, account and prov states, so the screen shown follows whatever those helpers write there.
 * On HOME, connecting first asks for VPN permission through an activity-result launcher, the
 * account's devices are fetched and can be released, and split-tunnel choices are saved and pushed
 * to the tunnel whenever they change.
 */
package com.raldevex.vpn

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/** The start: restores the account from the Vault and shows one screen per [Screen] value. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = HttpApiClient(apiBase)
        val vault = Vault(this)
        val vpn = VpnController(this)
        val splitStore = SplitStore(this)
        val stored = vault.provisioning
        // Starts on HOME only when the Vault still holds a Provisioning that parses; a stored
        // account number alone leads to WELCOME, though ENTER later prefills the field from
        // account.
        val screen = mutableStateOf(if (stored != null) Screen.HOME else Screen.WELCOME)
        val error = mutableStateOf<String?>(null)
        val account = mutableStateOf(vault.account)
        val createdNumber = mutableStateOf<String?>(null)
        val prov = mutableStateOf(stored)
        // These states are made in onCreate rather than remembered in composition, so a recreated
        // activity rebuilds them from Vault and SplitStore, and an unsaved error, created number
        // or screen is lost.
        val split = splitStore.load()
        val mode = mutableStateOf(split.mode)
        val selected = split.packages.toMutableStateList()
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    val scope = rememberCoroutineScope()
                    Column(Modifier.padding(24.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
                        if (screen.value != Screen.NUMBER_SHOWN) error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        when (screen.value) {
                            Screen.WELCOME -> {
                                Button({ scope.launch { createAccount(error, screen, api, vault, account, createdNumber) } }) {
                                    Text("Создать аккаунт")
                                }
                                OutlinedButton({ setError(error, null); setScreen(screen, Screen.ENTER) }) { Text("У меня есть номер") }
                            }
                            Screen.NUMBER_SHOWN -> {
                                // While createdNumber holds the new number the list is shown; once
                                // it is cleared to null this branch recomposes and the
                                // LaunchedEffect, keyed on Unit, starts provisioning a single time
                                // for as long as the branch stays composed.
                                val number = createdNumber.value
                                // Once the number has been seen, this device is provisioned for it.
                                if (number == null) LaunchedEffect(Unit) { startProvisioning(account, error, screen, api, vault, prov) }
                                else LazyColumn { LazyContentBuilder(screen, scope, api, number, error, createdNumber)(this) }
                            }
                            Screen.ENTER -> {
                                // Remembered only while ENTER is shown; on coming back it starts
                                // again from account, which the Войти button sets before
                                // provisioning, so the last number tried reappears.
                                val number = remember { mutableStateOf(account.value.orEmpty()) }
                                OutlinedTextField(number.value, { number.value = it }, label = { Text("Номер аккаунта") }, singleLine = true)
                                Button({
                                    val n = number.value.trim()
                                    // Saved before provisioning runs, so the number is kept even
                                    // when provisioning fails; the button is disabled for blank
                                    // input, so the trimmed n is never empty here.
                                    vault.setAccount(n)
                                    setAccount(account, n)
                                    scope.launch { startProvisioning(account, error, screen, api, vault, prov) }
                                }, enabled = number.value.isNotBlank()) { Text("Войти") }
                            }
                            Screen.LOADING -> CircularProgressIndicator()
                            Screen.TOPUP -> {
                                val code = remember { mutableStateOf("") }
                                val busy = remember { mutableStateOf(false) }
                                Text("Аккаунт ${account.value}")
                                OutlinedTextField(code.value, { code.value = it }, label = { Text("Код ваучера") }, singleLine = true)
                                Button({
                                    busy.value = true
                                    setError(error, null)
                                    // Wrapped so the callback returns Unit instead of the Job from
                                    // launch; after a successful redeem it reloads the
                                    // Provisioning through refreshProvisioning.
                                    val onRedeemed = { scope.launch { refreshProvisioning(account, error, screen, api, vault, prov) }; Unit }
                                    scope.launch { TopUpRedeem(api, account.value.orEmpty(), code, onRedeemed, busy, error).redeem() }
                                }, enabled = !busy.value && code.value.isNotBlank()) { Text("Активировать") }
                                TextButton({ scope.launch { retryProvisioning(account, error, screen, api, vault, prov) } }) {
                                    Text("Проверить снова")
                                }
                            }
                            Screen.HOME -> prov.value?.let { p ->
                                val link by vpn.link.collectAsState()
                                val location by vpn.location.collectAsState()
                                // Rebuilt on every recomposition from the current chips and
                                // selection, so a permission answer connects with the split
                                // choices in force at that moment.
                                val settings = SplitSettings(mode.value, selected.toSet())
                                val callback = VpnResultCallback(vpn, p, settings, this@MainActivity, error)
                                val launcher = rememberLauncherForActivityResult(StartActivityForResult()) { callback(it) }
                                // Example: CONNECTING has ordinal 1 and gives "Подключение · "
                                // followed by the location; index 0 is blank because OFF is
                                // handled before the list is reached.
                                Text(if (link == Link.OFF) "Отключено" else listOf("", "Подключение", "Подключено", "Нет связи")[link.ordinal] + " · $location")
                                if (link == Link.OFF) Button({
                                    // VpnService.prepare returns an Intent while the user still
                                    // has to grant VPN permission and null once it is granted; in
                                    // the null case the callback gets a made-up RESULT_OK at once,
                                    // so both paths end in the same callback.
                                    VpnService.prepare(this@MainActivity)?.let(launcher::launch) ?: callback(ActivityResult(Activity.RESULT_OK, null))
                                }) { Text("Подключить") }
                                else OutlinedButton({ vpn.disconnect() }) { Text("Отключить") }

                                val acct = account.value.orEmpty()
                                val refresh = remember { mutableIntStateOf(0) }
                                // Fetched again whenever refresh changes; on failure the error is
                                // shown and the previous value stays, which is null before the
                                // first success.
                                val devices by produceState<Pair<AccountStatus, List<Pair<String, String>>>?>(null, refresh.intValue) {
                                    runCatching { api.devices(acct) }.onSuccess { value = it }.onFailure { setError(error, it.message) }
                                }
                                Text("Аккаунт $acct")
                                devices?.let { (status, list) ->
                                    Text("Оплачено до ${DateFormat.getDateInstance().format(Date(status.paidUntil))}, устройств ${status.devices} из ${status.limit}")
                                    list.forEach { (key, name) ->
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(name)
                                            TextButton({
                                                scope.launch {
                                                    runCatching { api.release(acct, key) }.onFailure { setError(error, it.message) }
                                                    // Incremented whether or not the release succeeded,
                                                    // so the list is fetched again either way.
                                                    refresh.intValue++
                                                }
                                            }) { Text("Удалить") }
                                        }
                                    }
                                }

                                // Labels are picked by ordinal, so this list must follow the
                                // declaration order of SplitMode, and a fourth entry would throw
                                // IndexOutOfBoundsException.
                                Row { SplitMode.entries.forEach { m -> FilterChip(mode.value == m, { mode.value = m }, { Text(listOf("Все", "Кроме", "Только")[m.ordinal]) }) } }
                                LaunchedEffect(Unit) {
                                    // snapshotFlow emits the current value first and afterwards
                                    // only values unequal to the last one; drop(1) skips that
                                    // first value, so merely opening HOME neither rewrites
                                    // SplitStore nor reconfigures the tunnel, while each later
                                    // change is saved and then reapplied.
                                    snapshotFlow { SplitSettings(mode.value, selected.toSet()) }.drop(1).collect {
                                        splitStore.save(it)
                                        reapplySplit(vpn, p, it, this@MainActivity)
                                    }
                                }
                                val apps by produceState(emptyList<InstalledApp>()) { value = loadInstalledApps(this@MainActivity) }
                                // weight(1f) gives the app list the column's leftover height,
                                // which keeps the logout button below it on screen.
                                LazyColumn(Modifier.weight(1f)) {
                                    items(apps.size, contentType = ItemContentTypeLambda({ "app" }, apps)) { AppListItemContent(apps, selected, mode)(this, it) }
                                }
                                TextButton({ scope.launch { resetAccount(vault, account, prov, api, vpn, screen) } }) { Text("Выйти из аккаунта") }
                            }
                        }
                    }
                    // Placed in the Surface rather than in the column, so it is composed on every
                    // screen, whatever screen.value is.
                    UpdateGate()
                }
            }
        }
    }
}
