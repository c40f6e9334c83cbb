/*
 * Holds one pairing's keys and ids and round-trips them through a single string. serialize writes
 * five hex fields joined by colons, and parse reads them back.
 */
package dev.obtara.protocol.hap

import org.bouncycastle.util.encoders.Hex

/** What a pairing leaves: the client's Ed25519 key pair and id, the device's id and public key. */
class Credentials(
    val publicKey: ByteArray,
    val secretKey: ByteArray,
    val clientId: String,
    val deviceId: String,
    val devicePublicKey: ByteArray,
) {
    fun serialize(): String =
        listOf(publicKey, secretKey, clientId.toByteArray(), deviceId.toByteArray(), devicePublicKey)
            .joinToString(":") { Hex.toHexString(it) }

    companion object {
        /** Throws when [text] is not what [serialize] writes. */
        fun parse(text: String): Credentials {
            val parts = text.split(":").map { Hex.decode(it) }
            // Requiring 32 bytes for all three keys rejects text not written by serialize;
            // malformed hex already throws inside Hex.decode.
            require(parts.size == 5 && parts[0].size == 32 && parts[1].size == 32 && parts[4].size == 32) { "not serialized credentials" }
            return Credentials(parts[0], parts[1], String(parts[2]), String(parts[3]), parts[4])
        }
    }
}
