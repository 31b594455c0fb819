package com.raldevex.vpn

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Failover + reconnect controller.
 *
 * Tries the provisioned endpoints in turn; a node that fails to come up or to handshake is skipped
 * for the next one. After a pass in which no node connected, the link is reported as NO_LINK and the
 * controller pauses RETRY_MS before the next pass.
 *
 * Detection: poll the tunnel state + the last-handshake age while UP; if the last handshake is older
 * than STALE_MS the link is stalled → rotate to the next node.
 */
class VpnController(context: Context) {

    private val backend: Backend = GoBackend(context)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val stateMutex = Mutex()
    private var session: Job? = null
    @Volatile private var wantConnected = false

    private val _link = MutableStateFlow(Link.OFF)
    val link: StateFlow<Link> = _link
    private val _location = MutableStateFlow<String?>(null)
    val location: StateFlow<String?> = _location

    private val tunnel = object : Tunnel {
        override fun getName() = "meridian"
        override fun onStateChange(newState: Tunnel.State) {
            // DOWN events during node rotation are not reported while a connection is wanted, so
            // they don't overwrite CONNECTING.
            if (newState != Tunnel.State.UP && !wantConnected) _link.value = Link.OFF
        }
    }

    fun connect(prov: Provisioning, split: SplitSettings = SplitSettings()) {
        wantConnected = true
        val prev = session
        session = scope.launch {
            prev?.cancelAndJoin()   // wait for the previous session to stop before starting the new one
            runSession(prov, split)
        }
    }

    fun disconnect() {
        wantConnected = false
        val prev = session
        session = null
        scope.launch {
            prev?.cancelAndJoin()
            // This runs under the mutex so it cannot interleave with a bring-up.
            stateMutex.withLock { runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) } }
            _link.value = Link.OFF
        }
    }

    /** Re-apply split settings by reconnecting with them, unless the link is off. */
    fun reapply(prov: Provisioning, split: SplitSettings) {
        // Only OFF skips the reconnect. NO_LINK or CONNECTING still reconnects.
        if (_link.value == Link.OFF) return
        connect(prov, split)
    }

    private suspend fun runSession(prov: Provisioning, split: SplitSettings) {
        val nodes = prov.endpoints
        // With no endpoints, NO_LINK is reported once and no retry follows.
        if (nodes.isEmpty()) { _link.value = Link.NO_LINK; return }
        var start = 0
        while (coroutineContext.isActive) {
            var connected = false
            for (attempt in nodes.indices) {
                if (!coroutineContext.isActive) return
                // This wraps around the list. For example, with 3 nodes and start = 2, the
                // attempts visit 2, 0, then 1.
                val index = (start + attempt) % nodes.size
                val node = nodes[index]
                _link.value = Link.CONNECTING
                _location.value = node.location
                if (bringUp(prov, node, split) && awaitHandshake(FIRST_HS_MS)) {
                    _link.value = Link.ONLINE
                    connected = true
                    // A tunnel that went down, or a cancelled session, ends the session without
                    // trying further nodes.
                    if (monitorUntilStaleOrDown() == End.DOWN) { _link.value = Link.OFF; return }
                    // For example, if the link on node 2 of 3 goes stale, the next pass begins at
                    // node 0.
                    start = (index + 1) % nodes.size   // stale link: continue with the next node
                    break
                }
            }
            if (!coroutineContext.isActive) return
            if (!connected) {                    // every node in this pass failed
                _link.value = Link.NO_LINK
                delay(RETRY_MS)                  // one bounded pause per pass, never a tight storm
            }
        }
    }

    private suspend fun bringUp(prov: Provisioning, node: NodeEndpoint, split: SplitSettings): Boolean =
        withContext(Dispatchers.IO) {
            stateMutex.withLock {
                // disconnect() clears wantConnected before taking the mutex, so a bring-up queued
                // behind it sees the flag and leaves the tunnel down.
                if (!wantConnected) return@withLock false   // disconnect() fired while we waited
                runCatching {
                    val conf = Config.parse(BufferedReader(StringReader(prov.toWgConfig(node, split))))
                    // Drop any current tunnel first so UP applies the new node's config. A failure
                    // here, such as the tunnel already being down, is ignored.
                    runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                    backend.setState(tunnel, Tunnel.State.UP, conf)
                    true
                }.getOrDefault(false)
            }
        }

    private suspend fun awaitHandshake(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!coroutineContext.isActive) return false
            if (lastHandshakeAgeMs() != null) return true
            delay(1_000)
        }
        return false
    }

    private suspend fun monitorUntilStaleOrDown(): End {
        while (coroutineContext.isActive) {
            // A getState failure counts as down.
            val up = runCatching { backend.getState(tunnel) }.getOrNull() == Tunnel.State.UP
            if (!up) return End.DOWN
            val age = lastHandshakeAgeMs()
            // A missing handshake age is not treated as stale. Only an age above 180 s rotates.
            if (age != null && age > STALE_MS) return End.STALE
            _link.value = Link.ONLINE
            delay(POLL_MS)
        }
        return End.DOWN
    }

    /**
     * Returns the age of the newest handshake across all peers, or null when no peer has
     * handshaked (zero timestamps are dropped) or stats can't be read.
     */
    private fun lastHandshakeAgeMs(): Long? = runCatching {
        val stats = backend.getStatistics(tunnel)
        stats.peers().mapNotNull { stats.peer(it)?.latestHandshakeEpochMillis }
            .filter { it > 0 }.maxOrNull()?.let { System.currentTimeMillis() - it }
    }.getOrNull()

    private enum class End { STALE, DOWN }

    private companion object {
        const val FIRST_HS_MS = 20_000L   // time allowed for the first handshake on a node
        const val STALE_MS = 180_000L     // handshake age after which we rotate to the next node
        const val POLL_MS = 5_000L
        const val RETRY_MS = 10_000L      // fixed pause per all-nodes-failed pass
    }
}
