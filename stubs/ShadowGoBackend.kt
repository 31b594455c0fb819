// Stand-in for the WireGuard tunnel device: a Robolectric shadow of GoBackend, which needs the
// wireguard-go native library and a VpnService. Bringing the tunnel UP sends one datagram to the
// peer's endpoint as the handshake, and the answer's time is the latest handshake.
package com.raldevex.vpn.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

@Implements(value = GoBackend::class, isInAndroidSdk = false)
class ShadowGoBackend {
    @Volatile private var state = Tunnel.State.DOWN
    @Volatile private var peer: Key? = null
    @Volatile private var handshake = 0L

    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        handshake = 0
        if (state == Tunnel.State.UP) {
            lastConfig = config
            val p = config!!.peers[0]
            val endpoint = p.endpoint.get()
            peer = p.publicKey
            DatagramSocket().use { s ->
                s.soTimeout = 1000
                s.send(DatagramPacket(ByteArray(1), 1, InetSocketAddress(endpoint.host, endpoint.port)))
                if (runCatching { s.receive(DatagramPacket(ByteArray(1), 1)) }.isSuccess) handshake = System.currentTimeMillis()
            }
        }
        this.state = state
        tunnel.onStateChange(state)
        return state
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = state

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // Byte counts are always zero here, unlike GoBackend, which reports each peer's real
        // received and sent bytes.
        if (handshake > 0) Statistics::class.java.getDeclaredMethod("add", Key::class.java, Long::class.java, Long::class.java, Long::class.java)
            .apply { isAccessible = true }.invoke(stats, peer, 0L, 0L, handshake)
        return stats
    }

    companion object {
        /** The config that the tunnel last received. */
        @Volatile var lastConfig: Config? = null
    }
}
