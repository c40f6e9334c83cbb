package dev.obtara.protocol.discovery

/** An Apple TV found by discovery; [rpmd] is its model, [deviceUid] its rpMRtID. */
data class AppleTvDevice(
    val name: String,
    val host: String,
    val port: Int,
    val rpmd: String?,
    val deviceUid: String?,
) {
    /** Stable key for kept credentials: the device id when it has one, else host:port. */
    val credentialKey: String get() = deviceUid ?: "$host:$port"
}
