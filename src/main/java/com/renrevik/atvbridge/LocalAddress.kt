package com.renrevik.atvbridge

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * First site-local IPv4 on an active, non-loopback interface. Null when there is
 * none or the interfaces can't be read.
 */
object LocalAddress {
    /**
     * Any exception while reading interfaces becomes null; with several matches, the first in
     * enumeration order wins.
     */
    fun ipv4(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()
}
