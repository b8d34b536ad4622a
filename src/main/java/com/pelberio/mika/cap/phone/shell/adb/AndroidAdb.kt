/*
 * Provides one process-wide ADB identity source whose key is kept in a file under
 * noBackupFilesDir, encrypted with an AES key held in the Android Keystore. identity,
 * pairingIdentity and forget all go through identities(), which builds the source on first use
 * from keyStore(). wrappingKey is passed to WrappedKeyFile as a lambda rather than fetched up
 * front. Clearing the store deletes both the file contents and the Keystore entry.
 */
package com.pelberio.mika.cap.phone.shell.adb

import android.content.Context
import android.net.ssl.SSLSockets
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.pelberio.mika.core.adb.AdbIdentity
import com.pelberio.mika.core.adb.AdbIdentitySource
import com.pelberio.mika.core.adb.AdbKeyStore
import com.pelberio.mika.core.adb.AdbTls
import com.pelberio.mika.core.adb.KeyingMaterialExporter
import com.pelberio.mika.core.adb.WrappedKeyFile
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.net.ssl.SSLException

/**
 * Android wiring for ADB: the Android Keystore wrap key, the device identity,
 * and TLS keying-material export.
 */
internal object AndroidAdb {
    private const val TAG = "MikaAdbKey"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val WRAP_ALIAS = "mika_adb_key_wrap"

    /**
     * Exports keying material from a TLS socket with an empty context array, and turns a null
     * result into an SSLException so callers never receive null.
     */
    val exporter =
        KeyingMaterialExporter { socket, label, length ->
            SSLSockets.exportKeyingMaterial(socket, label, ByteArray(0), length)
                ?: throw SSLException("keying material export failed")
        }

    /**
     * Volatile so the unlocked first read in identities sees a source published by another thread.
     */
    @Volatile private var source: AdbIdentitySource? = null

    /** Device identity source — one per process. */
    fun identities(context: Context): AdbIdentitySource =
        source ?: synchronized(this) {
            // A second check inside the lock stops two racing callers from building two sources;
            // the first caller's context is the one used, and later context arguments are ignored.
            source ?: AdbIdentitySource(
                store = keyStore(context),
                name = { "mika@${Build.MODEL}" },
                log = { msg, t -> Log.w(TAG, msg, t) },
            ).also { source = it }
        }

    fun identity(context: Context): AdbIdentity =
        identities(context).forConnect()

    fun pairingIdentity(context: Context): AdbIdentity =
        identities(context).forPairing()

    fun tls(identity: AdbIdentity): AdbTls = AdbTls(identity, exporter)

    /** Forget the device identity. */
    fun forget(context: Context) {
        identities(context).forget()
    }

    private fun keyStore(context: Context): AdbKeyStore {
        val encrypted =
            WrappedKeyFile(
                file = File(context.applicationContext.noBackupFilesDir, "adb/adbkey.bin"),
                keyProvider = { wrappingKey() },
            )
        // Every AdbKeyStore member forwards to encrypted except clear.
        return object : AdbKeyStore by encrypted {
            override fun clear() {
                encrypted.clear()
                // Also drop the wrap key from the Android Keystore, ignoring failures.
                runCatching {
                    // The Keystore must be loaded before use; once the alias is gone, the next
                    // wrappingKey call generates a fresh key.
                    KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(WRAP_ALIAS)
                }
            }
        }
    }

    private fun wrappingKey(): SecretKey {
        // Returns the stored key if the alias holds a SecretKey, otherwise creates a 256-bit AES
        // key limited to GCM with no padding.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(WRAP_ALIAS, null) as? SecretKey)?.let { return it }
        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }
}
