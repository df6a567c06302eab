package br.com.pelterio.awsccp

/**
 * O que acontece com a CHAVE depois de uma resposta da API de licenças.
 *
 * Separado do [Abertura] de propósito: quem decide o que o usuário vê
 * é a ABERTURA; quem decide o que guardar é o PASSO.
 * - licença boa      → guarda a chave, LIBERA
 * - licença com erro → NÃO guarda, pede outra
 * - resposta perdida → NÃO GUARDA NADA
 */
data class Passo(
    /** Token a guardar. Só vem quando a licença confere. */
    val guardar: String?,
    val abertura: Abertura,

    /** Momento de emissão da licença guardada ([Licenca.emitida]), quando há uma. */
    val servidor: Long? = null,
)
