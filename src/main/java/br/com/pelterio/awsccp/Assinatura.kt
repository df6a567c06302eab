package br.com.pelterio.awsccp

/** Verificador do acesso assinado: decide se a assinatura confere com os dados. */
fun interface Assinatura {
    /**
     * True only when the signature matches exactly these bytes.
     */
    fun confere(dados: ByteArray, assinatura: ByteArray): Boolean
}
