// Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: a JCA provider under
// that name whose KeyStore holds secret keys in memory and whose AES KeyGenerator stores each new key
// under the alias of its KeyGenParameterSpec, as the phone's keystore does. Tests and the start
// command register it with install().
package com.tellemex.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StubAndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", StubKeyStore::class.java.name)
        put("KeyGenerator.AES", StubAesKeyGenerator::class.java.name)
    }

    companion object {
        internal val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StubAndroidKeyStoreProvider())
        }
    }
}

class StubKeyStore : KeyStoreSpi() {
    private val keys get() = StubAndroidKeyStoreProvider.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Returns the time of the call, not the entry's creation time as the device keystore does.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Encoded keys are not imported")
    /**
     * The device keystore stores certificate entries; this stub throws instead.
     */
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificates are not stored")
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class StubAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom) {
        throw IllegalStateException("The keystore needs a KeyGenParameterSpec")
    }

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom) = engineInit(random)

    override fun engineGenerateKey(): SecretKey {
        val keySpec = checkNotNull(spec) { "KeyGenerator not initialised" }
        val size = if (keySpec.keySize > 0) keySpec.keySize else 256
        // The key bytes are readable through getEncoded, unlike device keystore keys, which give
        // no encoded form. The spec's purposes, modes and padding are not enforced either.
        val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
        StubAndroidKeyStoreProvider.keys[keySpec.keystoreAlias] = key
        return key
    }
}
