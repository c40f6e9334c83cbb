// Stand-in for Android's NSD service on the Robolectric host: a Robolectric shadow of NsdManager that
// hands discovery and resolve on to JmDNS bound to 127.0.0.1. Registered in robolectric.properties.
package stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlin.concurrent.thread

@Implements(NsdManager::class)
class JmdnsNsdManager : ShadowNsdManager() {
    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        val browser = object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent) = listener.onServiceFound(info(event.name, serviceType))
            override fun serviceRemoved(event: ServiceEvent) = listener.onServiceLost(info(event.name, serviceType))
            override fun serviceResolved(event: ServiceEvent) {}
        }
        browsers[listener] = serviceType to browser
        jmdns.addServiceListener(local(serviceType), browser)
        // The callback runs at once on the caller's thread, whereas NsdManager delivers it later
        // through its handler.
        listener.onDiscoveryStarted(serviceType)
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        // An unknown listener is ignored here; NsdManager throws IllegalArgumentException for a
        // listener that is not registered.
        val (type, browser) = browsers.remove(listener) ?: return
        jmdns.removeServiceListener(local(type), browser)
        listener.onDiscoveryStopped(type)
    }

    /** Waits for a resolution that carries the TXT record, as the first ones may not. */
    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        thread(isDaemon = true) {
            val deadline = System.currentTimeMillis() + 8000
            while (System.currentTimeMillis() < deadline) {
                val found = jmdns.getServiceInfo(local(serviceInfo.serviceType), serviceInfo.serviceName, 1000)
                if (found == null || !found.propertyNames.hasMoreElements() || found.inet4Addresses.isEmpty()) continue
                return@thread listener.onServiceResolved(info(found.name, serviceInfo.serviceType).apply {
                    host = found.inet4Addresses[0]
                    port = found.port
                    found.propertyNames.toList().forEach { setAttribute(it, found.getPropertyString(it)) }
                })
            }
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
        }
    }

    private fun info(name: String, type: String) = NsdServiceInfo().apply { serviceName = name; serviceType = type }

    private fun local(type: String) = type.trimEnd('.') + ".local."

    companion object {
        private val browsers = ConcurrentHashMap<NsdManager.DiscoveryListener, Pair<String, ServiceListener>>()
        private val jmdns by lazy { JmDNS.create(InetAddress.getByName("127.0.0.1"), "nsd-host") }
    }
}
