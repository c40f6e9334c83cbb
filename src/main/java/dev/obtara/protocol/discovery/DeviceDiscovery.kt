/*
 * A single suspending scan, bounded by a timeout in milliseconds, returns the Apple TVs it found.
 */
package dev.obtara.protocol.discovery

/** Finds Apple TVs on the network. */
interface DeviceDiscovery {
    suspend fun scan(timeoutMs: Long): List<AppleTvDevice>
}
