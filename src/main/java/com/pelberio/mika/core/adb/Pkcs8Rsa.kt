package com.pelberio.mika.core.adb

import java.math.BigInteger
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.pkcs.RSAPrivateKey

/** Reads fields out of a PKCS#8 RSA private key's DER. */
object Pkcs8Rsa {
    fun publicExponent(pkcs8: ByteArray): BigInteger? = runCatching {
        RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey()).publicExponent
    }.getOrNull()
}
