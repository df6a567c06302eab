package br.com.pelterio.awsccp

/** Cifra bytes para guardar; [decifrar] lança exceção para o que ela não cifrou. */
interface Cifra {
    fun cifrar(dados: ByteArray): ByteArray
    fun decifrar(dados: ByteArray): ByteArray
}
