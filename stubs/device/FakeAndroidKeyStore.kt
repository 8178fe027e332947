package com.obvivo.app.stubs

// Stands in for the phone's AndroidKeyStore, which Robolectric lacks; StandInDevice.install puts it
// in place.

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The "AndroidKeyStore" provider (without it SecureStore would fall back to memory): AES keys made
 * from a KeyGenParameterSpec, kept for the JVM's life as a phone keeps them across app restarts.
 * Enough for MasterKey and EncryptedSharedPreferences.
 */
object FakeAndroidKeyStore {
    private val keys = Collections.synchronizedMap(HashMap<String, Key>())

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeystoreProvider())
    }

    class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "test stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = unsupported()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec)
            // Only the spec's alias and key size are used. AndroidKeyStore enforces purposes and
            // block modes and never exposes key bytes, but this SunJCE key does both neither.
            return KeyGenerator.getInstance("AES", "SunJCE").apply { init(s.keySize.takeIf { it > 0 } ?: 256) }
                .generateKey().also { keys[s.keystoreAlias] = it }
        }
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException()
}
