/*
 * Gathers the primitives HAP pairing and sessions use, all built on BouncyCastle. It provides
 * 32-byte HKDF-SHA512 keys derived from string salts and infos, the two 12-byte nonce forms,
 * ChaCha20-Poly1305 with a 16-byte tag, and Ed25519 signing and verifying from raw 32-byte keys.
 */
package dev.obtara.protocol.hap

import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.signers.Ed25519Signer

/** HKDF-SHA512, ChaCha20-Poly1305 and Ed25519 as HAP uses them. */
object Crypto {
    fun hkdf(ikm: ByteArray, salt: String, info: String): ByteArray = ByteArray(32).also {
        HKDFBytesGenerator(SHA512Digest()).apply { init(HKDFParameters(ikm, salt.toByteArray(), info.toByteArray())) }
            .generateBytes(it, 0, 32)
    }

    /** Pairing nonce: 4 zero bytes and the 8-byte label, e.g. "PS-Msg05". */
    fun nonce(label: String): ByteArray = ByteArray(4) + label.toByteArray()

    /** Session nonce: the frame counter as a 12-byte little-endian number. */
    fun nonce(counter: Long): ByteArray = ByteArray(12) { if (it < 8) (counter shr (8 * it)).toByte() else 0 }

    /**
     * Either nonce form fits here: an 8-character label makes 12 bytes, and counter 1 gives 01
     * followed by eleven zero bytes. aad is authenticated but not encrypted, and it defaults to
     * empty.
     */
    fun seal(key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray = ByteArray(0)) = aead(true, key, nonce, data, aad)

    /** Throws InvalidCipherTextException when the tag does not match. */
    fun open(key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray = ByteArray(0)) = aead(false, key, nonce, data, aad)

    private fun aead(encrypt: Boolean, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad)) }
        // Sealing returns the data plus 16 tag bytes. Opening has doFinal check and drop the tag,
        // so the copy trims to the bytes actually produced.
        val out = ByteArray(cipher.getOutputSize(data.size))
        val n = cipher.processBytes(data, 0, data.size, out, 0)
        return out.copyOf(n + cipher.doFinal(out, n))
    }

    fun sign(secretKey: ByteArray, message: ByteArray): ByteArray = Ed25519Signer().run {
        init(true, Ed25519PrivateKeyParameters(secretKey))
        update(message, 0, message.size)
        generateSignature()
    }

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(publicKey))
        update(message, 0, message.size)
        verifySignature(signature)
    }
}
