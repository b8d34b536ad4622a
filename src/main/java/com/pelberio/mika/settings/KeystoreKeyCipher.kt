package com.pelberio.mika.settings

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * [KeyCipher] whose AES-256 key lives in the Android Keystore under [alias] (made on first use), so
 * stored secrets can't be read off a copy of the app's files.
 */
class KeystoreKeyCipher(private val alias: String = "mika-provider-keys") :
    KeyCipher by AesGcmKeyCipher({ keystoreKey(alias) }) {

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"

        @Synchronized
        fun keystoreKey(alias: String): SecretKey {
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            (store.getKey(alias, null) as? SecretKey)?.let { return it }
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
                init(spec)
                generateKey()
            }
        }
    }
}
