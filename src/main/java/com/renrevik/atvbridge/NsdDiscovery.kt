/*
 * Finds Companion Link devices on the local network by browsing mDNS for a fixed time and
 * resolving each service it sees. Each resolved service becomes an AppleTvDevice, built from its
 * host address, port, name and two TXT attributes, and is stored in a map keyed by credentialKey.
 * The resolve callbacks and the scanning coroutine share that map, so every access to it locks it.
 */
package com.renrevik.atvbridge

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dev.obtara.protocol.discovery.AppleTvDevice
import dev.obtara.protocol.discovery.DeviceDiscovery
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Android NSD (mDNS) browser for the Companion Link service.
 */
class NsdDiscovery(context: Context) : DeviceDiscovery {
    private val nsd = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val serviceType = "_companion-link._tcp"

    override suspend fun scan(timeoutMs: Long): List<AppleTvDevice> {
        // Insertion-ordered, so results keep first-seen order; a later service with the same
        // credentialKey replaces the value but keeps the earlier position.
        val found = linkedMapOf<String, AppleTvDevice>()
        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String?) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo?, errorCode: Int) {}
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // A service that resolves without a host address is dropped.
                        val host = resolved.host?.hostAddress ?: return
                        // TXT values arrive as bytes; a missing key gives null rather than
                        // failing.
                        val rpmd = resolved.attributes?.get("rpmd")?.let { String(it, Charsets.UTF_8) }
                        val uid = resolved.attributes?.get("rpMRtID")?.let { String(it, Charsets.UTF_8) }
                        val device = AppleTvDevice(
                            name = resolved.serviceName ?: host,
                            host = host,
                            port = resolved.port,
                            rpmd = rpmd,
                            deviceUid = uid,
                        )
                        synchronized(found) { found[device.credentialKey] = device }
                    }
                })
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onDiscoveryStopped(type: String?) {}
            override fun onStartDiscoveryFailed(type: String?, errorCode: Int) {}
            override fun onStopDiscoveryFailed(type: String?, errorCode: Int) {}
        }

        return try {
            nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            // Discovery runs only for timeoutMs; a resolve that completes after the copy below is
            // not in the returned list.
            delay(timeoutMs)
            nsd.stopServiceDiscovery(discoveryListener)
            synchronized(found) { found.values.toList() }
        } catch (e: Throwable) {
            // Any failure: make sure discovery is stopped.
            runCatching { nsd.stopServiceDiscovery(discoveryListener) }
            // Cancellation during the wait goes on to the caller; any other throwable ends in an
            // empty result.
            if (e is CancellationException) throw e
            emptyList()
        }
    }
}
