/*
 * Checks SHA-256 ECDSA signatures against one EC public key, which is decoded from X.509 DER once,
 * at construction.
 */
package br.com.pelterio.awsccp

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Verifica a assinatura ECDSA (SHA-256) com a chave pública dada em DER. */
class AssinaturaEcdsa(chavePublicaDer: ByteArray) : Assinatura {

    /**
     * Bad DER or a non-EC key throws here, in the constructor.
     */
    private val chave: PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(chavePublicaDer))

    /**
     * Any failure, such as a malformed signature, returns false instead of throwing.
     */
    override fun confere(dados: ByteArray, assinatura: ByteArray): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(chave)
            update(dados)
            verify(assinatura)
        }
    } catch (_: Exception) {
        false
    }
}
