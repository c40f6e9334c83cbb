/*
 * Holds one immutable snapshot of the app's screen state. Every field has a default, so UiState()
 * describes the initial idle state.
 */
package com.renrevik.atvbridge

import dev.obtara.protocol.discovery.AppleTvDevice

/**
 * Because this is a data class, updates are made with copy(), which changes only the fields that
 * are named.
 */
data class UiState(
    val devices: List<AppleTvDevice> = emptyList(),
    val scanning: Boolean = false,
    val selected: AppleTvDevice? = null,
    val paired: Boolean = false,
    val connected: Boolean = false,
    val target: String = "",
    val muted: Boolean = false,
    val pinPrompt: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val bridgeRunning: Boolean = false,
    val bridgePort: Int = 8080,
    val localAddress: String = "",
    val mode: DeviceMode = DeviceMode.APPLE_TV,
    val rokuIp: String = "",
)
