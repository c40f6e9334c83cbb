/*
 * Checks the protocol pieces on their own: TLV8 splitting and device errors, Opack round trips,
 * sealed frames, and pairing against two AppleTvStub instances run without mDNS. A last test pins
 * down how RokuAddress normalizes typed addresses.
 */
package dev.obtara.protocol

import com.renrevik.atvbridge.RokuAddress
import dev.obtara.protocol.companion.AppleTvRemote
import dev.obtara.protocol.companion.CompanionClient
import dev.obtara.protocol.companion.Opack
import dev.obtara.protocol.hap.Credentials
import dev.obtara.protocol.hap.Crypto
import dev.obtara.protocol.hap.Tlv8
import dev.obtara.protocol.hap.Tlv8.check
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AppleTvStub
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Runs on the Android host too: the coroutines library looks for Android classes once it finds them on the class path. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @Test
    fun tlv8SplitsLongValuesJoinsThemAndReportsDeviceErrors() {
        val key = ByteArray(384) { it.toByte() }
        val data = Tlv8.encode(Tlv8.PUBLIC_KEY to key, Tlv8.STATE to 2)
        // 384 bytes are split into 255 and 129: index 0 is the type byte (3), index 1 the length
        // 255, 257 the type again, 258 the length 129, and 259 + 129 = 388 is where the STATE
        // item's type 6 begins.
        assertEquals(listOf(3, 255, 3, 129, 6), listOf(0, 1, 257, 258, 388).map { data[it].toInt() and 0xff })
        assertArrayEquals(key, Tlv8.decode(data).getValue(Tlv8.PUBLIC_KEY))
        // The step name passed to check becomes the message prefix, and the back-off seconds are
        // part of the message.
        val backOff = runCatching { Tlv8.decode(Tlv8.encode(Tlv8.ERROR to 3, Tlv8.BACK_OFF to 30)).check("M2") }.exceptionOrNull()
        assertEquals("M2: device error back-off: too many failed tries (retry in 30 s)", backOff?.message)
    }

    @Test
    fun opackRoundTripsAndDecodesEveryKind() {
        // Integers are written as Long because the decoded map must equal this one.
        val message = mapOf("_i" to "_hidC", "_x" to 70000L, "_c" to mapOf("_hBtS" to 1L), "list" to List(15) { it.toLong() },
            "text" to "x".repeat(40), "null" to null, "yes" to true)
        val decoded = Opack.decode(Opack.encode(message)) as Map<*, *>
        assertEquals(message, decoded)
        // A byte array is compared on its own with assertArrayEquals, since map equality would not
        // compare array contents.
        assertArrayEquals(ByteArray(300), Opack.decode(Opack.encode(ByteArray(300))) as ByteArray)
        // endless array: "ab", back-reference to it, 0x1234, 1.5, a 1-byte-length string, false, end
        val bytes = "df 42 61 62 a0 31 34 12 36 00 00 00 00 00 00 f8 3f 61 01 7a 02 03".split(" ").map { it.toInt(16).toByte() }
        assertEquals(listOf("ab", "ab", 0x1234L, 1.5, "z", false), Opack.decode(bytes.toByteArray()))
    }

    @Test
    fun aTamperedFrameFailsItsTag() {
        val key = ByteArray(32) { 7 }
        // Opening needs the same key, nonce and associated data that sealed the frame.
        val sealed = Crypto.seal(key, Crypto.nonce(1), "hello".toByteArray(), byteArrayOf(8, 0, 0, 21))
        assertEquals("hello", String(Crypto.open(key, Crypto.nonce(1), sealed, byteArrayOf(8, 0, 0, 21))))
        // Changing one byte must make the tag check fail.
        sealed[0] = (sealed[0] + 1).toByte()
        assertTrue(runCatching { Crypto.open(key, Crypto.nonce(1), sealed, byteArrayOf(8, 0, 0, 21)) }.isFailure)
    }

    @Test
    fun pairingRefusesAWrongPinAndKeptCredentialsOnlyVerifyTheirDevice() {
        val atv = AppleTvStub().start(advertise = false)
        val other = AppleTvStub().start(advertise = false)
        fun pair(pin: (String) -> String) = CompanionClient("127.0.0.1", atv.port, GlobalScope).run {
            connect()
            startPairing("test").complete(pin(atv.pin)).also { close() }
        }
        // The PIN function always returns a different PIN from the stub's, so pair-setup must
        // fail.
        assertTrue(runCatching { pair { if (it == "1111") "2222" else "1111" } }.isFailure)
        val err = System.err
        val captured = ByteArrayOutputStream()
        // Standard error is swapped for a buffer so the protocol log written during pairing can be
        // checked, then restored.
        System.setErr(PrintStream(captured))
        Log.enabled = true
        // The credentials go through serialize and parse before they are used, so stored
        // credentials are what gets verified.
        val credentials = Credentials.parse(pair { it }.serialize())
        Log.enabled = false
        System.setErr(err)
        assertTrue(captured.toString().contains("[atv] send 03 "))
        AppleTvRemote("127.0.0.1", atv.port, credentials, GlobalScope, "test").apply { connect(); home(); close() }
        // The second stub never paired with this client, so pair-verify with these credentials
        // must fail.
        assertTrue(runCatching { AppleTvRemote("127.0.0.1", other.port, credentials, GlobalScope, "test").connect() }.isFailure)
        assertTrue(runCatching { Credentials.parse("not:credentials") }.isFailure)
        atv.close()
        other.close()
    }

    @Test
    fun rokuAddressesNormalize() {
        assertEquals("192.168.1.50:8060", RokuAddress.normalize(" http://192.168.1.50/query "))
        assertEquals("tv.local:9000", RokuAddress.normalize("tv.local:9000"))
        // A port part that is not a number stays in the host and the default port 8060 is added.
        assertEquals("tv:abc:8060", RokuAddress.normalize("tv:abc"))
        assertNull(RokuAddress.normalize("   "))
        // An address with no host is refused, even with a port.
        assertNull(RokuAddress.normalize(":8060"))
    }
}
