package com.pelberio.mika.core.adb

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

/** An RSA identity used to pair with and authenticate to adb. */
class AdbIdentity(
    val keyPair: KeyPair,
    /** Appended to [adbPublicKey], with whitespace replaced by underscores. */
    val name: String,
) {
    /**
     * Any key pair that is not RSA fails this cast with a ClassCastException when read.
     */
    val publicKey: RSAPublicKey get() = keyPair.public as RSAPublicKey

    /** The self-signed certificate for this key pair. */
    val certificate: X509Certificate by lazy { SelfSignedCertificate.create(keyPair) }

    /** The adb public key string: `<base64publickey> name`. */
    val adbPublicKey: String by lazy {
        val b64 = Base64.getEncoder().encodeToString(AdbPublicKey.encode(publicKey))
        "$b64 ${name.replace(Regex("\\s"), "_")}"
    }

    companion object {
        /** Public exponent 65537 (`0x10001`). */
        val PUBLIC_EXPONENT: BigInteger = RSAKeyGenParameterSpec.F4

        fun generate(name: String): AdbIdentity {
            val generator = KeyPairGenerator.getInstance("RSA")
            // A 2048-bit modulus with the F4 exponent. The same exponent is the fallback that
            // publicExponent tries.
            generator.initialize(RSAKeyGenParameterSpec(2048, PUBLIC_EXPONENT))
            return AdbIdentity(generator.generateKeyPair(), name)
        }

        /**
         * Rebuild an identity from a PKCS#8 private key read out of the keystore.
         * Throws [AdbKeyUnreadableException] when the bytes are not a usable RSA key.
         */
        @Throws(AdbKeyUnreadableException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun fromPkcs8(pkcs8: ByteArray, name: String): AdbIdentity {
            val factory = KeyFactory.getInstance("RSA")
            val key = try {
                factory.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            } catch (e: Exception) {
                throw AdbKeyUnreadableException("stored key is not valid PKCS#8", e)
            }
            // A key that is not RSA is reported as unreadable instead of failing later on a cast.
            val privateKey = key as? RSAPrivateKey
                ?: throw AdbKeyUnreadableException(
                    "stored key is not RSA (${key.javaClass.simpleName})")

            // PKCS#8 holds only the private key, so the public half is rebuilt from the modulus
            // and the recovered exponent.
            val publicKey = factory.generatePublic(
                RSAPublicKeySpec(privateKey.modulus, publicExponent(privateKey, pkcs8))
            ) as RSAPublicKey
            return AdbIdentity(KeyPair(publicKey, privateKey), name)
        }

        /**
         * The public exponent of [key]. A PKCS#8 RSA key does not have to carry it, so it
         * is taken from, in order: the key itself, its DER encoding, and finally
         * [PUBLIC_EXPONENT] if the key proves to work with it.
         */
        @Throws(AdbKeyUnreadableException::class)
        internal fun publicExponent(key: RSAPrivateKey, pkcs8: ByteArray): BigInteger {
            (key as? RSAPrivateCrtKey)?.publicExponent?.takeIf { it.signum() > 0 }?.let { return it }
            // Used when the provider's key object does not expose the exponent but the encoding
            // still carries it.
            Pkcs8Rsa.publicExponent(pkcs8)?.takeIf { it.signum() > 0 }?.let { return it }
            // Last resort: accept the default exponent only if a signature made with the
            // key verifies against it.
            if (signsWith(key, PUBLIC_EXPONENT)) return PUBLIC_EXPONENT
            // None of the three sources gave an exponent the key can be verified with.
            throw AdbKeyUnreadableException(
                "cannot recover the public exponent of the stored key")
        }

        /** Whether [key] + [e] form a working sign/verify pair. */
        private fun signsWith(key: RSAPrivateKey, e: BigInteger): Boolean = runCatching {
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(RSAPublicKeySpec(key.modulus, e))
            // The probe content does not matter. Only the sign/verify round trip over the same
            // bytes is checked.
            val probe = "mika-adb-key-check".toByteArray()
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(key)
                update(probe)
                sign()
            }
            Signature.getInstance("SHA256withRSA").run {
                initVerify(publicKey)
                update(probe)
                verify(signature)
            }
        }.getOrDefault(false)
    }
}
