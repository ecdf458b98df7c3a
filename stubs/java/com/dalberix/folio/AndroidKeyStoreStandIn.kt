// Stands in for the device keystore under Robolectric, which has no AndroidKeyStore provider.
package com.dalberix.folio

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that hand the work on to the JDK's own. */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the device keystore") {
    init {
        putService(Service(this, "KeyStore", NAME, Store::class.java.name, null, null))
        putService(Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null))
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys.getKey(alias, PASSWORD)
        override fun engineGetCertificateChain(alias: String) = keys.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String) = keys.getCertificate(alias)
        override fun engineGetCreationDate(alias: String) = keys.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = keys.setKeyEntry(alias, key, PASSWORD, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = keys.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = keys.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = keys.deleteEntry(alias)
        override fun engineAliases() = keys.aliases()
        override fun engineContainsAlias(alias: String) = keys.containsAlias(alias)
        override fun engineSize() = keys.size()
        override fun engineIsKeyEntry(alias: String) = keys.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = keys.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: Certificate) = keys.getCertificateAlias(cert)
        // The device keystore lives outside the app: load(null) just opens it, and it is never
        // written to a stream.
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        // Named provider, so the lookup never comes back to this one.
        private val aes = KeyGenerator.getInstance("AES", "SunJCE")
        private var alias: String? = null

        // As on a device, only a KeyGenParameterSpec initialises it: it names the alias and size.
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = spec.keystoreAlias
            aes.init(spec.keySize.takeIf { it > 0 } ?: 256, random)
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        // As on a device, the new key goes into the keystore under the spec's alias.
        override fun engineGenerateKey(): SecretKey = aes.generateKey().also { keys.setKeyEntry(checkNotNull(alias), it, PASSWORD, null) }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val PASSWORD = "stand-in".toCharArray()
        // One store for the JVM, so keys outlive app restarts as they do on a device.
        private val keys = KeyStore.getInstance("JCEKS", "SunJCE").apply { load(null, null) }

        /** Registers the stand-in once. One left by another Robolectric sandbox has other classes (its
         *  KeyGenParameterSpec would not match this one's), so it is replaced. */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) is AndroidKeyStoreStandIn) return
            Security.removeProvider(NAME)
            // Appended, as on a device: a plain KeyGenerator.getInstance("AES") still gets the JDK's.
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
