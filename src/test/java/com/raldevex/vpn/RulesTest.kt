/*
 * Checks, under Robolectric, the rules the flows rely on: how HttpApiClient turns HTTP statuses
 * and bodies into ApiError messages, how Provisioning round-trips through JSON and the Vault and
 * becomes a WireGuard config for one node and split mode, how SplitStore reads a bad stored mode
 * and prunes missing packages, and that VpnController reports NO_LINK when no node works. The HTTP
 * test runs its own loopback HttpServer whose reply is changed between calls.
 */
package com.raldevex.vpn

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.wireguard.config.Config
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.StringReader
import java.net.InetAddress
import java.net.InetSocketAddress

/** The rules that the app's flows rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val node = NodeEndpoint("10.64.0.2/32", "10.64.0.1", ClientKeys().publicKey, null, "127.0.0.1:51820", "A")

    @Test
    fun httpStatusesMapToMessages() {
        // Shared with the handler thread; failure() sets status and body before each call, and an
        // empty body is sent with length -1, which HttpServer takes as no body at all.
        var reply = 0 to ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = reply.second.toByteArray()
                ex.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val api = HttpApiClient("http://127.0.0.1:${server.address.port}")
        // Returns the exception the call threw, or null when it succeeded.
        fun failure(status: Int, body: String = "", call: suspend () -> Any = { api.voucherRedeem("1", "c") }) =
            runBlocking { reply = status to body; runCatching { call() }.exceptionOrNull() }
        val error = """{"error":"x"}"""
        // Statuses 429, 402, 403, 400 and 503 get fixed messages whatever the body says; 404, 409
        // and unlisted codes such as 418 show the server's error field, falling back to fixed text
        // when the body is empty, not JSON or without error, as 500 does with {}.
        assertEquals("Слишком много попыток, подождите минуту", failure(429, error)?.message)
        assertEquals("Нет оплаченного времени", failure(402, error)?.message)
        assertEquals("Ключ принадлежит другому аккаунту", failure(403, error)?.message)
        assertEquals("x", failure(404, error)?.message)
        assertEquals("Не найдено", failure(404)?.message)
        assertEquals("Неверный запрос", failure(400, error)?.message)
        assertEquals("x", failure(409, error)?.message)
        assertEquals("Достигнут лимит устройств", failure(409, "busy")?.message)
        assertEquals("Достигнут лимит устройств", failure(409, "{}")?.message)
        assertEquals("Сервис временно недоступен", failure(503, error)?.message)
        assertEquals("x", failure(418, error)?.message)
        assertEquals("Ошибка сервера (500)", failure(500, "{}")?.message)
        // accountNew is expected to fail even on a 200 that carries an account, and the error
        // keeps status 200.
        assertEquals(200, (failure(200, """{"account":"1"}""") { api.accountNew() } as ApiError).status)
        // release treats 404 as success, while other failures such as 500 still throw.
        assertNull(failure(404) { api.release("1", "k") })
        assertEquals(500, (failure(500) { api.release("1", "k") } as ApiError).status)
        server.stop(0)
    }

    @Test
    fun provisioningJsonAndWgConfig() {
        assertEquals(Provisioning("k", "0.0.0.0/0, ::/0", 0, emptyList(), "—"), Provisioning.fromJson("""{"privateKey":"k"}"""))
        val keys = ClientKeys()
        val prov = Provisioning(keys.privateKey, "0.0.0.0/0", 5, listOf(node, node.copy(presharedKey = ClientKeys().publicKey)), "A")
        Vault(app).setProvisioning(prov)
        assertEquals(prov, Vault(app).provisioning)
        assertEquals(keys.publicKey, prov.publicKey)

        fun parse(n: NodeEndpoint, split: SplitSettings) = Config.parse(BufferedReader(StringReader(prov.toWgConfig(n, split))))
        // A blank preshared key is left out of the peer, and mode OFF ignores the stored packages.
        val off = parse(node.copy(presharedKey = " "), SplitSettings(SplitMode.OFF, setOf("a")))
        assertTrue(off.`interface`.includedApplications.isEmpty() && off.`interface`.excludedApplications.isEmpty())
        assertFalse(off.peers[0].preSharedKey.isPresent)
        // INCLUDE with no packages must not produce an include list.
        assertTrue(parse(node, SplitSettings(SplitMode.INCLUDE)).`interface`.includedApplications.isEmpty())
        assertEquals(setOf("a", "b"), parse(node, SplitSettings(SplitMode.EXCLUDE, setOf("a", "b"))).`interface`.excludedApplications)
        val included = parse(prov.endpoints[1], SplitSettings(SplitMode.INCLUDE, setOf("a")))
        assertEquals(setOf("a"), included.`interface`.includedApplications)
        assertTrue(included.peers[0].preSharedKey.isPresent)
    }

    @Test
    fun splitStoreAndPruning() {
        // An unknown stored mode name reads back as OFF with its packages kept; commit writes
        // synchronously before SplitStore reads.
        app.getSharedPreferences("meridian_split", 0).edit().putString("mode", "SOMETIMES").putStringSet("packages", setOf("a")).commit()
        assertEquals(SplitSettings(SplitMode.OFF, setOf("a")), SplitStore(app).load())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "kept"
            applicationInfo = ApplicationInfo().apply { packageName = "kept" }
        })
        // pruned keeps only packages the PackageManager knows.
        assertEquals(setOf("kept"), SplitSettings(SplitMode.EXCLUDE, setOf("kept", "gone")).pruned(app).packages)
    }

    @Test
    fun noLinkWithoutEndpointsOrWhenEveryNodeFails() = runBlocking {
        val vpn = VpnController(app)
        val prov = Provisioning(ClientKeys().privateKey, "0.0.0.0/0", 0, emptyList(), "—")
        // Two failing cases, no endpoints at all and a node whose server key is not a valid key;
        // both must reach NO_LINK and go back to OFF on disconnect.
        for (endpoints in listOf(emptyList(), listOf(node.copy(serverPublicKey = "not a key")))) {
            vpn.connect(prov.copy(endpoints = endpoints))
            withTimeout(5_000) { vpn.link.first { it == Link.NO_LINK } }
            vpn.disconnect()
            withTimeout(5_000) { vpn.link.first { it == Link.OFF } }
        }
    }
}
