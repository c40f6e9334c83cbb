/*
 * Supplies the group and user for SRP6Client and computes the session key and both proofs with
 * SHA-512. Every number is hashed as unsigned big-endian bytes without leading zeros.
 */
package dev.obtara.protocol.hap

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups
import org.bouncycastle.util.BigIntegers
import java.math.BigInteger
import java.security.MessageDigest

/** HAP's SRP-6a (3072-bit group, SHA-512, user "Pair-Setup"): the session key and proofs. */
object Srp {
    val group = SRP6StandardGroups.rfc5054_3072
    const val USER = "Pair-Setup"

    /**
     * asUnsignedByteArray drops the sign byte, so every hashed number takes its minimal unsigned
     * form.
     */
    fun bytes(n: BigInteger): ByteArray = BigIntegers.asUnsignedByteArray(n)

    fun sha512(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").run { parts.forEach(::update); digest() }

    /** K = H(S). */
    fun sessionKey(secret: BigInteger): ByteArray = sha512(bytes(secret))

    /** Client proof: H(H(N) xor H(g) | H(I) | salt | A | B | K). */
    fun clientProof(salt: ByteArray, a: BigInteger, b: BigInteger, key: ByteArray): ByteArray {
        val hn = sha512(bytes(group.n))
        val hg = sha512(bytes(group.g))
        // H(N) and H(g) are both 64-byte digests, combined with xor byte by byte.
        val xor = ByteArray(hn.size) { (hn[it].toInt() xor hg[it].toInt()).toByte() }
        return sha512(xor, sha512(USER.toByteArray()), salt, bytes(a), bytes(b), key)
    }

    /** Device proof: H(A | client proof | K). */
    fun deviceProof(a: BigInteger, clientProof: ByteArray, key: ByteArray): ByteArray = sha512(bytes(a), clientProof, key)
}
