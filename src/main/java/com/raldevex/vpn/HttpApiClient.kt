/*
 * Wraps a remote account service in suspend calls. Each public method builds a JSON request,
 * passes it to post on the IO dispatcher and checks for the one status it expects. On that status
 * it maps the body into a result; otherwise it throws ApiError with a message from errorFor. post
 * opens a new connection for every call, and baseUrl is the only shared state, so calls can run in
 * any order.
 */
package com.raldevex.vpn

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Тонкий клиент над HTTP API. */
class HttpApiClient(
    private val baseUrl: String = "https://vpn-gateway.example:10000",
) {
    /** `POST /v1/account/new` → идентификатор нового аккаунта. */
    suspend fun accountNew(): String = withContext(Dispatchers.IO) {
        val (status, body) = post("/v1/account/new", "{}")
        // Only 201 counts as success here, so any other status, even 200, throws.
        if (status != 201) throw ApiError(errorFor(status, body), status)
        JSONObject(body).getString("account")
    }

    /** `POST /v1/voucher/redeem` → новое значение `paidUntil`. */
    suspend fun voucherRedeem(account: String, code: String): Long = withContext(Dispatchers.IO) {
        val json = JSONObject().put("account", account).put("code", code).toString()
        val (status, body) = post("/v1/voucher/redeem", json)
        if (status != 200) throw ApiError(errorFor(status, body), status)
        JSONObject(body).getLong("paidUntil")
    }

    /** `POST /v1/resolve` → параметры подключения для ключей этого устройства. */
    suspend fun resolve(account: String, keys: ClientKeys): Provisioning = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("account", account)
            .put("publicKey", keys.publicKey)
            .put("device", Build.MODEL ?: "android")
            .toString()
        val (status, body) = post("/v1/resolve", json)
        if (status != 200) throw ApiError(errorFor(status, body), status)
        val o = JSONObject(body)
        // A missing endpoints array gives an empty list instead of an exception. Missing fields
        // fall back to defaults: all IPv4 and IPv6 for allowedIps, 0 for paidUntil, a dash for
        // location.
        val eps = o.optJSONArray("endpoints") ?: JSONArray()
        // Only publicKey was sent in the request; privateKey is copied into the result from keys.
        Provisioning(
            keys.privateKey,
            o.optString("allowedIps", "0.0.0.0/0, ::/0"),
            o.optLong("paidUntil"),
            (0 until eps.length()).map { NodeEndpoint.fromJson(eps.getJSONObject(it)) },
            o.optString("location", "—"),
        )
    }

    /** Список устройств аккаунта + статус подписки. */
    suspend fun devices(account: String): Pair<AccountStatus, List<Pair<String, String>>> =
        withContext(Dispatchers.IO) {
            val json = JSONObject().put("account", account).toString()
            val (status, body) = post("/v1/devices", json)
            if (status != 200) throw ApiError(errorFor(status, body), status)
            val o = JSONObject(body)
            val arr = o.optJSONArray("devices") ?: JSONArray()
            val devices = (0 until arr.length()).map {
                val d = arr.getJSONObject(it)
                // getString throws if any entry lacks publicKey, which fails the whole call. A
                // missing device name only falls back to a default.
                d.getString("publicKey") to d.optString("device", "устройство")
            }
            // The device count comes from the list length, not from a server field, so three
            // entries give 3.
            AccountStatus(o.optLong("paidUntil"), o.optInt("limit"), devices.size) to devices
        }

    /** Отключить устройство; 404 (уже отключено) не считается ошибкой. */
    suspend fun release(account: String, publicKey: String) {
        withContext(Dispatchers.IO) {
            val json = JSONObject().put("account", account).put("publicKey", publicKey).toString()
            val (status, body) = post("/v1/release", json)
            // 404 is accepted like 200, so releasing an already removed key still succeeds.
            if (status != 200 && status != 404) throw ApiError(errorFor(status, body), status)
        }
    }

    // MARK: - транспорт

    /** POST JSON на baseUrl. Возвращает (status, тело). */
    private fun post(path: String, json: String): Pair<Int, String> {
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 30000
            doOutput = true
            setRequestProperty("content-type", "application/json; charset=utf-8")
        }
        return try {
            // The body must be written before responseCode is read, because reading the code
            // commits the request.
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Outside 2xx, inputStream throws, so errorStream is read instead. That stream may be
            // null, which yields an empty body.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            status to body
        } finally {
            // This runs even when writing or reading throws. I/O exceptions reach callers as they
            // are, not wrapped in ApiError.
            connection.disconnect()
        }
    }

    /** Сообщение об ошибке для пользователя по HTTP-статусу и полю `error` из тела ответа. */
    private fun errorFor(status: Int, body: String): String {
        // A non-JSON or empty body makes JSONObject throw, and runCatching turns that into null.
        // optString returns "" when the field is absent, which is why the checks below test
        // isNotBlank.
        val serverError = runCatching { JSONObject(body).optString("error") }.getOrNull()
        return when (status) {
            429 -> "Слишком много попыток, подождите минуту"
            402 -> "Нет оплаченного времени"
            403 -> "Ключ принадлежит другому аккаунту"
            // For 404, 409 and unlisted statuses, the server's text wins over the fallback. For
            // example, a 500 with no error field gives "Ошибка сервера (500)". The other listed
            // statuses ignore the server's text.
            404 -> serverError?.takeIf { it.isNotBlank() } ?: "Не найдено"
            400 -> "Неверный запрос"
            409 -> serverError?.takeIf { it.isNotBlank() } ?: "Достигнут лимит устройств"
            503 -> "Сервис временно недоступен"
            else -> serverError?.takeIf { it.isNotBlank() } ?: "Ошибка сервера ($status)"
        }
    }
}
