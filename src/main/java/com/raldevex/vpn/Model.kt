package com.raldevex.vpn

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import org.json.JSONObject

/** An API failure: the message for the user and the HTTP status. */
class ApiError(message: String, val status: Int) : Exception(message)

/**
 * paidUntil is in epoch milliseconds, as passed to Date on HOME.
 */
data class AccountStatus(val paidUntil: Long, val limit: Int, val devices: Int)

data class InstalledApp(val packageName: String, val label: String)

/**
 * MainActivity maps the status text by ordinal, so keep this order.
 */
enum class Link { OFF, CONNECTING, ONLINE, NO_LINK }

/** This device's WireGuard key pair, base64; a fresh pair unless a private key is given. */
class ClientKeys(pair: KeyPair = KeyPair()) {
    /**
     * The public key is derived from the given private key.
     */
    constructor(privateKey: String) : this(KeyPair(Key.fromBase64(privateKey)))

    val privateKey: String = pair.privateKey.toBase64()
    val publicKey: String = pair.publicKey.toBase64()

    companion object {
        fun publicOf(privateKey: String): String = ClientKeys(privateKey).publicKey
    }
}

/** One VPN node: the interface address and DNS it gives us, its key and its host:port. */
data class NodeEndpoint(
    val address: String,
    val dns: String,
    val serverPublicKey: String,
    val presharedKey: String?,
    val endpoint: String,
    val location: String,
) {
    /**
     * org.json drops a key put with null, so a null presharedKey is absent and reads back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("address", address)
        .put("dns", dns)
        .put("serverPublicKey", serverPublicKey)
        .put("presharedKey", presharedKey)
        .put("endpoint", endpoint)
        .put("location", location)

    companion object {
        // A missing location reads as a dash.
        fun fromJson(o: JSONObject) = NodeEndpoint(
            o.getString("address"),
            o.getString("dns"),
            o.getString("serverPublicKey"),
            o.opt("presharedKey") as? String,
            o.getString("endpoint"),
            o.optString("location", "—"),
        )
    }
}
