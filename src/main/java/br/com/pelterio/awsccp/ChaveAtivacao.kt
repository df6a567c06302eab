package br.com.pelterio.awsccp

import java.util.Locale

/** A chave de ativação digitada: o prefixo do [Plano] seguido de 16 letras ou dígitos. */
class ChaveAtivacao private constructor(
    /** A chave como vai para a API: maiúscula, sem espaços nem hífens. */
    val texto: String,
) {
    companion object {
        private val CORPO = Regex("[A-Z0-9]{16}")

        /** Null para chave incompleta ou com erro de digitação; caixa, espaços e hífens não contam. */
        fun ler(digitado: String): ChaveAtivacao? {
            val limpa = digitado.uppercase(Locale.ROOT).filterNot { it.isWhitespace() || it == '-' }
            // ANUAL e VITALICIA antes de MENSAL, cujo prefixo vazio casa com tudo.
            val plano = Plano.entries.sortedByDescending { it.prefixo.length }
                .firstOrNull { limpa.startsWith(it.prefixo) && CORPO.matches(limpa.removePrefix(it.prefixo)) }
            return plano?.let { ChaveAtivacao(limpa) }
        }
    }
}
