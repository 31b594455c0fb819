package com.raldevex.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * The bundle the app stores after activation: the device's WireGuard private key, the
 * allowed IPs, the node endpoints, the paid-until time and the location label.
 * Serialized to and from JSON.
 */
data class Provisioning(
    val privateKey: String,
    val allowedIps: String,
    val paidUntil: Long,
    val endpoints: List<NodeEndpoint>,
    val location: String,
) {
    /** Derived from [privateKey]; null if the public key can't be derived from it. */
    val publicKey: String? get() = runCatching { ClientKeys.publicOf(privateKey) }.getOrNull()

    /** A wg-quick .conf for the given node — the Interface uses our key, the Peer its key+endpoint. */
    fun toWgConfig(node: NodeEndpoint, split: SplitSettings = SplitSettings()): String = buildString {
        appendLine("[Interface]")
        appendLine("PrivateKey = $privateKey")
        appendLine("Address = ${node.address}")
        appendLine("DNS = ${node.dns}")

        // Per-app routing: only emitted when a mode is chosen and at least one app is selected.
        if (split.isActive) {
            val apps = split.packages.joinToString(", ")
            when (split.mode) {
                SplitMode.EXCLUDE -> appendLine("ExcludedApplications = $apps")
                SplitMode.INCLUDE -> appendLine("IncludedApplications = $apps")
                // Never reached, because isActive is false when the mode is OFF.
                SplitMode.OFF -> {}
            }
        }
        // A blank line separates the Interface and Peer sections.
        appendLine()
        appendLine("[Peer]")
        appendLine("PublicKey = ${node.serverPublicKey}")
        // A null or blank preshared key leaves the PresharedKey line out entirely, rather than
        // writing an empty value.
        node.presharedKey?.takeIf { it.isNotBlank() }?.let { appendLine("PresharedKey = $it") }
        appendLine("Endpoint = ${node.endpoint}")
        appendLine("AllowedIPs = $allowedIps")
        // Sends a keepalive every 25 seconds so the peer stays reachable.
        appendLine("PersistentKeepalive = 25")
    }

    fun toJson(): String = JSONObject().apply {
        put("privateKey", privateKey)
        put("allowedIps", allowedIps)
        put("paidUntil", paidUntil)
        put("location", location)
        // Each endpoint is stored as a nested object so that NodeEndpoint.fromJson can read it
        // back.
        put("endpoints", JSONArray(endpoints.map { it.toJson() }))
    }.toString()

    companion object {
        fun fromJson(s: String): Provisioning {
            val o = JSONObject(s)
            // A missing endpoints array loads as an empty endpoint list instead of failing.
            val arr = o.optJSONArray("endpoints") ?: JSONArray()
            // Only privateKey is required, and getString throws if it is absent. The other fields
            // fall back to a full tunnel over IPv4 and IPv6, paidUntil 0, and a dash as the
            // location.
            return Provisioning(
                privateKey = o.getString("privateKey"),
                allowedIps = o.optString("allowedIps", "0.0.0.0/0, ::/0"),
                paidUntil = o.optLong("paidUntil", 0L),
                endpoints = (0 until arr.length()).map { NodeEndpoint.fromJson(arr.getJSONObject(it)) },
                location = o.optString("location", "—"),
            )
        }
    }
}
