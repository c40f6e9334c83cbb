/*
 * Keeps the connection state for either an Apple TV or a Roku and turns bridge action names into
 * remote commands. init builds the credential store and the HTTP bridge, which reads statusMap and
 * calls dispatch; startBridge and requestLog do nothing useful until init has run. The Apple TV
 * path runs scan, then select, which either connects with stored credentials or starts pairing,
 * and then submitPin, which saves the credentials and connects. Every change is published as a
 * copy of one UiState, while the pairing client, pairing session and remote are mutable fields
 * shared by coroutines launched on scope.
 */
package com.renrevik.atvbridge

import android.content.Context
import dev.obtara.protocol.companion.AppleTvRemote
import dev.obtara.protocol.companion.CompanionClient
import dev.obtara.protocol.discovery.AppleTvDevice
import dev.obtara.protocol.hap.Credentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide singleton managing the Apple TV / Roku connection and the HTTP
 * bridge server. Observers read [state] and call into this object.
 */
object Bridge {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others, and the same
     * scope is handed to the protocol clients.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each update copies the current value, so fields that are not named keep their previous
     * values.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private var remote: AppleTvRemote? = null
    private var store: CredStore? = null
    private var pairingClient: CompanionClient? = null
    private var pairingSession: CompanionClient.PairingSession? = null
    /**
     * Written from IO coroutines and read through lastPairingDiagnostic from any thread.
     */
    @Volatile private var diagnostic = "no pairing has run yet"

    lateinit var http: HttpBridge
        private set

    fun init(context: Context) {
        // A second call returns here, so the HTTP bridge is built once, with the port held in the
        // initial state.
        if (store != null) return
        store = CredStore(context)
        http = HttpBridge(_state.value.bridgePort, ::statusMap, ::dispatch, "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        // A missing or unrecognised saved name makes valueOf throw, so the mode falls back to
        // APPLE_TV.
        val saved = runCatching { DeviceMode.valueOf(store?.deviceMode ?: "") }.getOrDefault(DeviceMode.APPLE_TV)
        _state.value = _state.value.copy(mode = saved, rokuIp = store?.rokuIp ?: "")
    }

    /**
     * In ROKU mode, connected only means an IP is configured and target is that IP; the url has no
     * host until startBridge fills localAddress.
     */
    fun statusMap(): Map<String, Any?> {
        val s = _state.value
        return mapOf(
            "connected" to if (s.mode == DeviceMode.ROKU) s.rokuIp.isNotBlank() else s.connected,
            "paired" to s.paired,
            "target" to if (s.mode == DeviceMode.ROKU) s.rokuIp else s.target,
            "muted" to s.muted,
            "port" to s.bridgePort,
            "mode" to s.mode.name,
            "url" to "http://${s.localAddress}:${s.bridgePort}/api/remote"
        )
    }

    /**
     * Only the mode and the error change; an open Apple TV remote stays open.
     */
    fun setMode(mode: DeviceMode) {
        store?.deviceMode = mode.name
        _state.value = _state.value.copy(mode = mode, error = null)
    }

    fun setRokuIp(ip: String) {
        // A null result means the input was rejected, so the stored IP and rokuIp are left as they
        // were and only the error is set.
        val normalized = RokuAddress.normalize(ip)
        if (normalized == null) {
            _state.value = _state.value.copy(
                error = "Enter a Roku IP address, e.g. 192.168.1.50 " +
                    "(found under Roku Settings → Network → About)"
            )
            return
        }
        store?.rokuIp = normalized
        _state.value = _state.value.copy(rokuIp = normalized, error = null)
    }

    fun scan(context: Context) {
        // scanning is set before the coroutine starts, so the UI shows it at once.
        _state.value = _state.value.copy(scanning = true, error = null)
        scope.launch {
            // A scan that throws yields an empty list and is reported the same way as a network
            // with no devices.
            val found = runCatching { NsdDiscovery(context).scan(6000) }.getOrDefault(emptyList())
            withContext(Dispatchers.Main) {
                _state.value = _state.value.copy(
                    scanning = false,
                    devices = found,
                    error = if (found.isEmpty()) "No Apple TVs found on this network" else null
                )
            }
        }
    }

    /**
     * Stored credentials for the key lead straight to connect, while their absence starts PIN
     * pairing.
     */
    fun select(device: AppleTvDevice) {
        store?.lastDeviceKey = device.credentialKey
        _state.value = _state.value.copy(selected = device, target = device.name, error = null)
        val creds = store?.credentialsFor(device.credentialKey)
        if (creds != null) connect(device, creds.serialize()) else startPairing(device)
    }

    // --- pairing (two steps) ---

    private fun startPairing(device: AppleTvDevice) {
        _state.value = _state.value.copy(busy = true, error = null, paired = false)
        diagnostic = "pair-setup: connecting to ${device.host}:${device.port}"
        scope.launch {
            runCatching {
                // The session and client are stored only after both connect and startPairing
                // succeed.
                val client = CompanionClient(device.host, device.port, scope)
                client.connect()
                // A client whose pairing session fails to start is closed here, as nothing else holds it.
                pairingSession = runCatching { client.startPairing("TV Remote Bridge") }.onFailure { runCatching { client.close() } }.getOrThrow()
                // Kept so that submitPin and cancelPin can close it.
                pairingClient = client
            }.onSuccess {
                diagnostic = "pair-setup: waiting for the PIN from ${device.host}:${device.port}"
                // pinPrompt asks the UI for the PIN, which comes back through submitPin.
                withContext(Dispatchers.Main) { _state.value = _state.value.copy(busy = false, pinPrompt = true) }
            }.onFailure {
                diagnostic = "pair-setup: pairing failed: ${it.message}"
                withContext(Dispatchers.Main) {
                    _state.value = _state.value.copy(busy = false, error = "Pairing failed: ${it.message}")
                }
            }
        }
    }

    /**
     * Without a selected device the PIN is dropped silently.
     */
    fun submitPin(pin: String) {
        val device = _state.value.selected ?: return
        _state.value = _state.value.copy(busy = true, error = null)
        scope.launch {
            // If no pairing session was started, the !! throws inside runCatching and is reported
            // like a wrong PIN.
            val result = runCatching { pairingSession!!.complete(pin).also {
                // Credentials are stored before connecting, so a later connect failure does not
                // force re-pairing.
                store?.save(device.credentialKey, it)
            } }
            // The pairing client is closed for both outcomes. A failure to close it is ignored.
            runCatching { pairingClient?.close() }
            diagnostic = result.fold({ "pair-setup: paired with ${device.name}" }, { "pair-setup: pairing failed: ${it.message}" })
            withContext(Dispatchers.Main) {
                // busy and pinPrompt are cleared for both outcomes before connect starts its own
                // busy phase.
                _state.value = _state.value.copy(busy = false, pinPrompt = false)
            }
            // connect is called from this IO coroutine and sets busy again for its own phase.
            result.onSuccess { creds ->
                store?.lastDeviceKey = device.credentialKey
                connect(device, creds.serialize())
            }.onFailure {
                withContext(Dispatchers.Main) {
                    _state.value = _state.value.copy(error = "Wrong PIN or pairing refused")
                }
            }
        }
    }

    /**
     * The credentials arrive serialized and are parsed here, so a parse failure is reported as
     * "Connect failed".
     */
    private fun connect(device: AppleTvDevice, serialized: String) {
        _state.value = _state.value.copy(busy = true, error = null)
        scope.launch {
            runCatching {
                // Any previous remote is closed first, and errors from that close are ignored.
                remote?.runCatching { close() }
                val creds = Credentials.parse(serialized)
                // A remote whose connect fails is closed here, as nothing else holds it.
                remote = AppleTvRemote(device.host, device.port, creds, scope, "TV Remote Bridge").also { r -> runCatching { r.connect() }.onFailure { runCatching { r.close() } }.getOrThrow() }
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    // paired is true in both outcomes because valid credentials existed before the
                    // connect.
                    _state.value = _state.value.copy(busy = false, connected = true, paired = true, target = device.name)
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    _state.value = _state.value.copy(busy = false, connected = false, paired = true, error = "Connect failed: ${it.message}")
                }
            }
        }
    }

    // --- action dispatch (used by the HTTP bridge) ---

    private val muteDownPresses = 20
    /**
     * For example, mute_toggle from unmuted sends 20 volumeDown presses, and the next toggle sends
     * 10 volumeUp presses; volume_zero sends the 20 down presses without changing muted.
     */
    private val muteUpPresses = 10

    /** Send a bridge [action] to the device of the current mode. */
    suspend fun dispatch(action: String): ActionOutcome =
        if (_state.value.mode == DeviceMode.ROKU) dispatchRoku(action) else dispatchAppleTv(action)

    /**
     * A Roku needs only an IP, and any status other than "ok" is copied into error.
     */
    private suspend fun dispatchRoku(action: String): ActionOutcome {
        val ip = _state.value.rokuIp
        if (ip.isBlank()) return ActionOutcome("not connected", "ROKU", "", error = "no Roku IP configured")
        val detail = withContext(Dispatchers.IO) { RokuClient.pressDetailed(ip, action) }
        return ActionOutcome(detail.status, "ROKU", ip, url = detail.url, error = detail.status.takeIf { it != "ok" })
    }

    private suspend fun dispatchAppleTv(action: String): ActionOutcome {
        val r = remote
        val target = _state.value.target
        // Both a remote and the connected flag are required, because connect can fail after an
        // earlier remote was closed.
        if (r == null || !_state.value.connected) {
            return ActionOutcome("not connected", "APPLE_TV", target, error = "no Apple TV connected")
        }
        // An exception from any command becomes an error outcome carrying its message, while an
        // unknown action returns early without sending anything.
        return runCatching {
            when (action) {
                "play_pause" -> r.playPause()
                "select" -> r.select()
                "down" -> r.down()
                "up" -> r.up()
                "home" -> r.home()
                "menu" -> r.menu()
                "left" -> r.left()
                "right" -> r.right()
                "volume_up" -> r.volumeUp()
                "volume_down" -> r.volumeDown()
                "volume_zero" -> repeat(muteDownPresses) { r.volumeDown() }
                "mute_toggle" -> toggleMute(r)
                else -> return ActionOutcome("unknown action", "APPLE_TV", target, error = "unknown action")
            }
            ActionOutcome("ok", "APPLE_TV", target)
        }.getOrElse {
            ActionOutcome("error: ${it.message}", "APPLE_TV", target, error = it.message)
        }
    }

    /**
     * The muted flag lives only in UiState and is never read from the device, so the direction of
     * the toggle depends only on the earlier toggles.
     */
    private suspend fun toggleMute(r: AppleTvRemote) {
        // Approximate muting with repeated volume steps.
        if (!_state.value.muted) {
            repeat(muteDownPresses) { r.volumeDown() }
            _state.value = _state.value.copy(muted = true)
        } else {
            repeat(muteUpPresses) { r.volumeUp() }
            _state.value = _state.value.copy(muted = false)
        }
    }

    // --- bridge server lifecycle ---

    fun startBridge() {
        // Before init there is no server, so nothing starts and bridgeRunning stays false.
        if (!::http.isInitialized) return
        http.start(scope)
        _state.value = _state.value.copy(
            bridgeRunning = true,
            localAddress = LocalAddress.ipv4() ?: ""
        )
    }

    fun stopBridge() {
        // This also works before init, where only the flag is cleared.
        if (::http.isInitialized) http.stop()
        _state.value = _state.value.copy(bridgeRunning = false)
    }

    fun disconnect() {
        val old = remote
        // The close runs in the background, but remote is cleared at once so that dispatch reports
        // "not connected" straight away.
        scope.launch { old?.runCatching { close() } }
        remote = null
        _state.value = _state.value.copy(connected = false)
    }

    fun cancelPin() {
        // The client is closed synchronously, and errors from the close are ignored.
        runCatching { pairingClient?.close() }
        diagnostic = "pair-setup: cancelled"
        _state.value = _state.value.copy(pinPrompt = false, error = null)
    }

    fun connectAppleTv(context: Context) {
        // This runs select again, which starts pairing if no credentials are stored for the
        // device.
        _state.value.selected?.let(::select)
    }

    fun forgetAppleTv(context: Context) {
        // Removing the credentials means the next select has to pair again.
        _state.value.selected?.let { store?.forget(it.credentialKey) }
        disconnect()
        _state.value = _state.value.copy(paired = false)
    }

    fun clearDevices() {
        _state.value = _state.value.copy(devices = emptyList())
    }

    /**
     * Shows the latest step of the pairing flow, or the reason it failed.
     */
    fun lastPairingDiagnostic(): String = diagnostic

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    // copy of the HTTP bridge's request log
    val requestLog: List<String>
        get() = if (::http.isInitialized) http.log.toList() else emptyList()
}
