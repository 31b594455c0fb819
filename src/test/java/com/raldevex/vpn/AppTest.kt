/*
 * Drives MainActivity under Robolectric by clicking and waiting on visible text, against an
 * ApiServer on a loopback port whose URL is put in the meridian.api system property. Helpers
 * prepare state outside the UI: paidAccount makes and pays an account through HttpApiClient, and
 * provisioned runs provision so that the Vault holds what a set-up install would. The flows run in
 * coroutines over real sockets, so most checks wait with waitUntil instead of asserting at once.
 */
package com.raldevex.vpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldevex.vpn.stubs.ApiServer
import com.raldevex.vpn.stubs.ShadowGoBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The app's flows, through MainActivity against the API and tunnel stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port,
     * and the property is set here, before any activity is launched.
     */
    private val server = ApiServer().also { System.setProperty("meridian.api", it.url) }
    private val api = HttpApiClient(server.url)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = server.close()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * Matches substrings, since some labels are built from parts, such as "Подключено ·
     * Амстердам".
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = rule.waitUntil(40_000) { shows(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)

    private fun paidAccount(): String = runBlocking {
        // A new account paid for 30 days; redeeming removes the voucher, so each call adds it
        // again before redeeming.
        api.accountNew().also { server.addVoucher("PAID", 30); api.voucherRedeem(it, "PAID") }
    }

    /** Stores the account and its Provisioning as a provisioned install has them. */
    private fun provisioned(number: String = paidAccount()) = runBlocking {
        Vault(app).setAccount(number)
        // A null prov state makes provision create fresh keys, and on success it writes the
        // Provisioning to the Vault, which MainActivity reads at start.
        provision(mutableStateOf(number), mutableStateOf(null), mutableStateOf(Screen.LOADING), api, Vault(app), mutableStateOf(null))
        number
    }

    private fun login(number: String) {
        click("У меня есть номер")
        type("Номер аккаунта", number)
        click("Войти")
    }

    @Test
    fun startShowsWelcomeOrStoredHome() {
        // use closes the first activity before the Vault is filled, and the relaunch then has to
        // start on HOME.
        launch().use { await("Создать аккаунт") }
        provisioned()
        launch()
        await("Подключить")
    }

    @Test
    fun createAccountShowsNumberOrError() {
        launch()
        click("Создать аккаунт")
        await("Номер вашего аккаунта")
        assertTrue(shows(server.accounts.keys.single()))
        // With the server closed the request fails at the socket, and the exception's message is
        // what the WELCOME screen is expected to show.
        server.close()
        launch()
        click("Создать аккаунт")
        await("Connection refused")
        rule.onNodeWithText("Создать аккаунт").assertIsEnabled()
    }

    @Test
    fun continueFromNumberProvisionsNewAccountToTopUp() {
        launch()
        click("Создать аккаунт")
        await("Продолжить")
        click("Продолжить")
        // A new account has no paid time, so the server answers 402 and the flow is expected to
        // end on TOPUP.
        await("Нет оплаченного времени")
        assertTrue(shows("Код ваучера"))
    }

    @Test
    fun loginWithNumber() {
        launch()
        login("0000")
        // The server's 404 text for an unknown number appears, and the number is then retyped into
        // the same field and submitted again.
        await("Аккаунт не найден")
        type("Номер аккаунта", paidAccount())
        click("Войти")
        await("Подключить")
    }

    @Test
    fun topUpRedeemsVoucherAndReachesHome() {
        launch()
        login(runBlocking { api.accountNew() })
        await("Код ваучера")
        type("Код ваучера", "WRONG")
        click("Активировать")
        await("Код не найден")
        rule.onNodeWithText("Активировать").assertIsEnabled()
        server.addVoucher("GOOD", 30)
        // The code is typed with spaces around it and is still expected to redeem.
        type("Код ваучера", " GOOD ")
        click("Активировать")
        await("Подключить")
    }

    @Test
    fun connectAsksPermissionThenFailsOverAndDisconnects() {
        provisioned()
        // A non-null prepare result sends the click through the permission launcher, which
        // receiveResult then answers with RESULT_OK.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        launch().onActivity {
            click("Подключить")
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        await("Подключено · Амстердам")
        click("Отключить")
        await("Отключено")
        ShadowVpnService.setPrepareResult(null)
        // prepare now returns null, so the callback runs at once; the first node's socket is
        // closed and no longer echoes, and the connection is expected on the second node.
        server.nodes[0].stop()
        click("Подключить")
        await("Подключено · Франкфурт")
        click("Отключить")
    }

    @Test
    fun devicesShowReleaseAndLimit() {
        val number = paidAccount()
        server.limit = 1
        // Registers another key on the account first, so with limit 1 this device is refused with
        // 409 and the limit named in the message.
        runBlocking { api.resolve(number, ClientKeys()) }
        launch()
        login(number)
        await("Достигнут лимит устройств: 1")
        server.limit = 2
        click("Войти")
        await("устройств 2 из 2")
        // The first Удалить is expected to release the key registered earlier, leaving only this
        // device's key, as the assertion below checks.
        rule.onAllNodesWithText("Удалить")[0].performClick()
        await("устройств 1 из 2")
        assertEquals(ClientKeys.publicOf(Vault(app).provisioning!!.privateKey), server.accounts[number]!!.devices.keys.single())
    }

    @Test
    fun splitIncludeIsSavedAndReapplied() {
        val packages = setOf("org.example.mail", "org.example.maps")
        for (pkg in packages) {
            // Two packages with launcher activities, labelled mail and maps through
            // nonLocalizedLabel.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg.substringAfterLast('.') }
            })
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "Main" } })
        }
        provisioned()
        ShadowVpnService.setPrepareResult(null)
        launch()
        click("Подключить")
        await("Подключено")
        click("Только")
        await("mail")
        click("mail")
        click("maps")
        rule.waitForIdle()
        // The config the tunnel backend received last must include exactly the two chosen
        // packages.
        rule.waitUntil(10_000) { ShadowGoBackend.lastConfig?.`interface`?.includedApplications == packages }
        assertEquals(SplitSettings(SplitMode.INCLUDE, packages), SplitStore(app).load())
        click("Отключить")
    }

    @Test
    fun resetReleasesKeyAndClearsVault() {
        val number = provisioned()
        launch()
        await("Выйти из аккаунта")
        click("Выйти из аккаунта")
        await("Создать аккаунт")
        // Logging out must release this device's key on the server and clear the stored account.
        assertTrue(server.accounts[number]!!.devices.isEmpty())
        assertNull(Vault(app).account)
    }

    @Test
    fun updateDownloadsThenInstallsOrAsksForUnknownSources() {
        // A higher versionCode marked mandatory shows the gate without a Позже button.
        server.update = JSONObject().put("versionCode", BuildConfig.VERSION_CODE + 1).put("versionName", "0.2").put("mandatory", true)
        server.apk = ByteArray(200_000)
        launch()
        await("Требуется обновление")
        assertTrue(!shows("Позже"))
        click("Обновить")
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        // Without permission to install packages, Обновить first opens the unknown-sources
        // settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Обновить")
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        // Once allowed, the install intent points at the downloaded file through a content URI
        // whose bytes match the 200000 served.
        assertEquals("content://com.raldevex.vpn.files/updates/update.apk", install.data.toString())
        assertEquals(200_000L, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }.size.toLong())

        server.update!!.put("mandatory", false)
        launch()
        await("Позже")
        click("Позже")
        rule.waitUntil(10_000) { !shows("Доступно обновление") }
    }
}
