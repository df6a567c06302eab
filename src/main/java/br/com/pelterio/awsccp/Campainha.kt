package br.com.pelterio.awsccp

import java.util.Locale

/**
 * Decide quando tocar e quando calar a campainha, de Evento para Acao.
 *
 * O silêncio só acontece por eventos: se nenhum deles chegar, a campainha segue tocando.
 */
class Campainha {

    /** Contato para o qual a campainha está tocando agora. */
    var tocandoPara: String? = null
        private set

    private companion object {
        /** Iniciações feitas pelo próprio atendente: não há ninguém chamando. */
        val INICIADOS_PELO_ATENDENTE =
            setOf("outbound", "agent_reply", "external_outbound", "monitor")
    }

    /**
     * Only CHEGANDO starts ringing. End events stop it only when they name the ringing contact,
     * and LOGIN_EXPIRADO or ACESSO_NEGADO stop it whatever is ringing.
     */
    fun receber(e: Evento): Acao = when (e.tipo) {
        Evento.Tipo.CHEGANDO -> when {
            // reentrega do mesmo toque: não toca de novo
            e.contato == tocandoPara -> Acao.Nada
            // contato iniciado pelo próprio atendente: não toca
            iniciadoPeloAtendente(e) -> Acao.Nada
            else -> {
                tocandoPara = e.contato
                Acao.Tocar(e)
            }
        }
        // An end event with a null contact, or for another contact, leaves the current ring going.
        Evento.Tipo.ATENDIDO, Evento.Tipo.PERDIDO, Evento.Tipo.ENCERRADO ->
            if (e.contato != null && e.contato == tocandoPara) calar() else Acao.Nada
        Evento.Tipo.LOGIN_EXPIRADO, Evento.Tipo.ACESSO_NEGADO -> calar()
        else -> Acao.Nada
    }

    /**
     * Comparison ignores case; a null iniciacao is not in the set, so such a contact rings.
     */
    private fun iniciadoPeloAtendente(e: Evento): Boolean =
        e.iniciacao?.lowercase(Locale.ROOT) in INICIADOS_PELO_ATENDENTE

    /**
     * Gives Parar only when something was ringing, so callers stop sound and notification once;
     * later calls give Nada.
     */
    fun calar(): Acao {
        if (tocandoPara == null) return Acao.Nada
        tocandoPara = null
        return Acao.Parar
    }

    sealed interface Acao {
        data class Tocar(val evento: Evento) : Acao
        data object Parar : Acao
        data object Nada : Acao
    }
}
