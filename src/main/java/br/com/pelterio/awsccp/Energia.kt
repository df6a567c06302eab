package br.com.pelterio.awsccp

/**
 * Decide se o aparelho deve ficar acordado.
 */
object Energia {
    /**
     * O aparelho deve ficar acordado enquanto a campainha estiver
     * [tocando] ou houver uma ligação em andamento ([emLigacao]).
     */
    fun manterAcordado(tocando: Boolean, emLigacao: Boolean): Boolean =
        tocando || emLigacao
}
