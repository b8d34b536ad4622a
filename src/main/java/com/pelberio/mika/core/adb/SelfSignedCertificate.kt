package com.pelberio.mika.core.adb

import java.math.BigInteger
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** The certificate adb's TLS presents: adbd checks the key inside it, not who signed it. */
object SelfSignedCertificate {
    private const val YEAR_MS = 365L * 24 * 3600 * 1000

    fun create(keyPair: KeyPair): X509Certificate {
        val name = X500Name("CN=mika")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - YEAR_MS), Date(now + 30 * YEAR_MS), name, keyPair.public,
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }
}
