// Stand-in for the app's account/update API server, written from its callers (HttpApiClient,
// Updater): accounts, vouchers, devices and the update live in memory, on 127.0.0.1 only. Each VPN
// node is a UDP socket on 127.0.0.1 that answers a datagram, as a peer answers a handshake.
package com.raldevex.vpn.stubs

import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlin.random.Random

class ApiServer : AutoCloseable {
    class Account(var paidUntil: Long = 0, val devices: MutableMap<String, String> = LinkedHashMap())

    class Node(val location: String) {
        val publicKey: String = KeyPair().publicKey.toBase64()
        private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        val endpoint = "127.0.0.1:${socket.localPort}"

        init {
            thread(isDaemon = true) {
                val p = DatagramPacket(ByteArray(256), 256)
                runCatching { while (true) { socket.receive(p); socket.send(p) } }
            }
        }

        fun stop() = socket.close()
    }

    val accounts = HashMap<String, Account>()
    private val vouchers = HashMap<String, Long>()
    private val addresses = HashMap<String, Int>()
    var limit = 3
    /** The published update (versionCode, versionName, mandatory, notes) and its APK; none by default. */
    var update: JSONObject? = null
    var apk = ByteArray(0)
    val nodes = listOf(Node("Амстердам"), Node("Франкфурт"))
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    /** Only a test's own call makes a voucher. */
    fun addVoucher(code: String, days: Int) = synchronized(this) { vouchers[code] = days * DAY }

    init {
        http.createContext("/") { ex ->
            val body = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrDefault(JSONObject())
            val (status, out) = synchronized(this) { handle(ex.requestURI.path, body) }
            val bytes = out as? ByteArray ?: out.toString().toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    private fun error(status: Int, message: String) = status to JSONObject().put("error", message)

    private fun handle(path: String, req: JSONObject): Pair<Int, Any> {
        val now = System.currentTimeMillis()
        if (path == "/v1/account/new") {
            val number = (1..16).joinToString("") { Random.nextInt(10).toString() }
            accounts[number] = Account()
            return 201 to JSONObject().put("account", number)
        }
        if (path == "/v1/update") return update?.let { 200 to JSONObject(it.toString()).put("url", "/update.apk") } ?: error(404, "Обновлений нет")
        if (path == "/update.apk") return 200 to apk
        val account = accounts[req.optString("account")] ?: return error(404, "Аккаунт не найден")
        val key = req.optString("publicKey")
        return when (path) {
            "/v1/voucher/redeem" -> {
                val days = vouchers.remove(req.optString("code")) ?: return error(404, "Код не найден или уже использован")
                account.paidUntil = maxOf(now, account.paidUntil) + days
                200 to JSONObject().put("paidUntil", account.paidUntil)
            }
            "/v1/resolve" -> when {
                account.paidUntil < now -> error(402, "Нет оплаченного времени")
                accounts.values.any { it !== account && key in it.devices } -> error(403, "Ключ другого аккаунта")
                key !in account.devices && account.devices.size >= limit -> error(409, "Достигнут лимит устройств: $limit")
                else -> {
                    account.devices[key] = req.optString("device")
                    val n = addresses.getOrPut(key) { addresses.size + 2 }
                    200 to JSONObject()
                        .put("allowedIps", "0.0.0.0/0, ::/0")
                        .put("paidUntil", account.paidUntil)
                        .put("location", nodes[0].location)
                        .put("endpoints", JSONArray(nodes.map {
                            JSONObject().put("address", "10.64.${n / 250}.${n % 250}/32").put("dns", "10.64.0.1")
                                .put("serverPublicKey", it.publicKey).put("endpoint", it.endpoint).put("location", it.location)
                        }))
                }
            }
            "/v1/devices" -> 200 to JSONObject().put("paidUntil", account.paidUntil).put("limit", limit)
                .put("devices", JSONArray(account.devices.map { JSONObject().put("publicKey", it.key).put("device", it.value) }))
            "/v1/release" -> account.devices.remove(key)?.let { 200 to JSONObject() } ?: error(404, "Устройство не найдено")
            else -> error(404, "Не найдено")
        }
    }

    override fun close() {
        http.stop(0)
        nodes.forEach { it.stop() }
    }

    private companion object {
        const val DAY = 86_400_000L
    }
}
