// Substituto do Android Keystore do aparelho, que o Robolectric não tem: um provedor JCA registrado
// com o nome "AndroidKeyStore" que guarda as chaves na memória e gera as que o código do app pede
// (AES para a CifraKeystore, EC para a identidade do aparelho), a partir do KeyGenParameterSpec do
// Android, para que esse código rode sem mudança.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreFalso : Provider(NOME, "1.0", "Android Keystore em memória") {
    init {
        put("KeyStore.$NOME", Loja::class.java.name)
        put("KeyGenerator.AES", GeradorAes::class.java.name)
        put("KeyPairGenerator.EC", GeradorEc::class.java.name)
    }

    companion object {
        const val NOME = "AndroidKeyStore"

        /** Chave secreta ou par EC, por alias. */
        private val chaves = ConcurrentHashMap<String, Any>()

        /** Registra o provedor; troca um de outro carregador de classes. */
        fun registrar() {
            if (Security.getProvider(NOME)?.javaClass == AndroidKeyStoreFalso::class.java) return
            Security.removeProvider(NOME)
            Security.addProvider(AndroidKeyStoreFalso())
        }

        private fun spec(p: AlgorithmParameterSpec?) =
            p as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("pede KeyGenParameterSpec")
    }

    class Loja : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            when (val c = chaves[alias]) {
                is SecretKey -> c
                is KeyPair -> c.private
                else -> null
            }
        override fun engineGetCertificate(alias: String): Certificate? =
            (chaves[alias] as? KeyPair)?.let { Certificado(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(chaves.keys.toList())
        override fun engineSize() = chaves.size
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * The real Android Keystore accepts imported keys through setKeyEntry or setEntry; this
         * stub throws for every import, so only keys generated here exist.
         */
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("as chaves nascem no próprio Keystore")
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("as chaves nascem no próprio Keystore")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw UnsupportedOperationException("as chaves nascem no próprio Keystore")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("o Keystore não se exporta")
    }

    /** O certificado do par EC: aqui, só a chave pública. */
    class Certificado(private val publica: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = publica
        /**
         * Android Keystore returns a real X.509 certificate that encodes and verifies; here
         * getEncoded throws and both verify overloads accept any key unchecked.
         */
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("sem certificado, só a chave pública")
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "Certificado(${publica.algorithm})"
    }

    class GeradorAes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("pede KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("pede KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("sem init")
            val bytes = ByteArray((s.keySize.takeIf { it > 0 } ?: 256) / 8).also(SecureRandom()::nextBytes)
            return SecretKeySpec(bytes, "AES").also { chaves[s.keystoreAlias] = it }
        }
    }

    class GeradorEc : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("pede KeyGenParameterSpec")
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("sem init")
            // A curva padrão do Keystore para EC é a P-256; quem a gera é outro provedor da JVM.
            val outro = Security.getProviders("KeyPairGenerator.EC").first { it.name != NOME }
            // The curve is always secp256r1 whatever the spec asks, whereas the real Keystore
            // honours the key size or curve in KeyGenParameterSpec; the pair lives only in JVM
            // memory.
            val par = KeyPairGenerator.getInstance("EC", outro).apply { initialize(ECGenParameterSpec("secp256r1")) }
            return par.generateKeyPair().also { chaves[s.keystoreAlias] = it }
        }
    }
}
