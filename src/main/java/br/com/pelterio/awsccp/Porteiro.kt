package br.com.pelterio.awsccp

import org.json.JSONObject

/**
 * Decide a abertura do app a partir da licença gravada e o [Passo] a
 * aplicar depois das respostas da API de licenças.
 */
object Porteiro {
    const val AVISO_SEM_CONEXAO =
        "Sem conexão com o servidor de licenças. Confira a internet e tente de novo."
    const val AVISO_DIGITACAO = "Chave incompleta ou com erro de digitação. Confira e tente de novo."
    const val AVISO_CANCELADA = "Esta licença não vale mais neste aparelho. Digite uma chave válida."
    const val AVISO_VENCIDA = "Sua licença venceu. Digite uma chave nova para continuar."
    const val AVISO_INVALIDA = "A licença deste aparelho não é válida. Digite sua chave de novo."
    const val AVISO_RELOGIO = "A data ou a hora do celular está atrasada. Acerte o relógio e abra o app de novo."

    /**
     * O que a abertura DECIDE com o token gravado: liberar ou pedir chave
     * (com motivo).
     */
    fun abrir(
        token: String?,
        assinatura: Assinatura,
        meuAparelho: String,
        agora: Long,
        ultimoVisto: Long,
    ): Abertura {
        // No stored token: ask for the key with no notice, as on first use.
        if (token == null) return Abertura.PedirChave(null, false)
        // A token that Licenca.ler rejects gets the invalid-license notice.
        val licenca = Licenca.ler(token, assinatura)
            ?: return Abertura.PedirChave(AVISO_INVALIDA, true)
        return when (val estado = licenca.estado(agora, meuAparelho, ultimoVisto)) {
            is Licenca.Estado.Ativa -> Abertura.Liberar(estado.renovar)
            Licenca.Estado.Vencida -> Abertura.PedirChave(AVISO_VENCIDA, true)
            Licenca.Estado.OutroAparelho -> Abertura.PedirChave(AVISO_INVALIDA, true)
            // The clock case is the only one here passing false as the second argument.
            Licenca.Estado.RelogioAtrasado -> Abertura.PedirChave(AVISO_RELOGIO, false)
        }
    }

    /** Interpreta a resposta HTTP da API de licenças (corpo JSON com `licenca` ou `erro`). */
    fun ler(status: Int, corpo: String?): RespostaApi {
        // A null, empty or malformed body leaves json null, which ends in the no-connection
        // notice.
        val json = runCatching { JSONObject(corpo ?: "") }.getOrNull()
        // optString returns "" for a missing key; takeIf turns that into null.
        val licenca = json?.optString("licenca")?.takeIf { it.isNotEmpty() }
        val erro = json?.optString("erro")?.takeIf { it.isNotEmpty() }
        // A 200 without "licenca", or a 403 without "erro", falls through to Falhou with
        // AVISO_SEM_CONEXAO; a 429 keeps the server's own message.
        return when {
            status == 200 && licenca != null -> RespostaApi.Emitida(licenca)
            status == 403 && erro != null -> RespostaApi.Recusada(erro)
            status == 429 && erro != null -> RespostaApi.Falhou(erro)
            else -> RespostaApi.Falhou(AVISO_SEM_CONEXAO)
        }
    }

    /** O que acontece com a CHAVE depois da resposta da ativação. */
    fun aposAtivar(r: RespostaApi, assinatura: Assinatura, meuAparelho: String, agora: Long): Passo =
        when (r) {
            is RespostaApi.Emitida -> conferir(r.token, assinatura, meuAparelho, agora)
            is RespostaApi.Recusada -> Passo(null, Abertura.PedirChave(r.motivo, false))
            is RespostaApi.Falhou -> Passo(null, Abertura.PedirChave(r.motivo, false))
        }

    /**
     * O que acontece com a CHAVE depois da resposta da renovação.
     *
     * @return o [Passo] a aplicar — ou `null` quando a renovação falhou e
     *   nada muda.
     */
    fun aposRenovar(r: RespostaApi, assinatura: Assinatura, meuAparelho: String, agora: Long): Passo? =
        when (r) {
            is RespostaApi.Emitida -> conferir(r.token, assinatura, meuAparelho, agora)
            is RespostaApi.Recusada -> Passo(null, Abertura.PedirChave(AVISO_CANCELADA, true))
            is RespostaApi.Falhou -> null
        }

    // Confere a licença recém-emitida: só guarda o token se ela libera o app.
    private fun conferir(token: String, assinatura: Assinatura, meuAparelho: String, agora: Long): Passo =
        when (val abertura = abrir(token, assinatura, meuAparelho, agora, 0L)) {
            is Abertura.Liberar -> Passo(token, abertura, Licenca.ler(token, assinatura)?.emitida)
            is Abertura.PedirChave -> Passo(null, abertura.copy(apagar = false))
        }

    /** O corpo do pedido de ativação. */
    fun pedido(chave: ChaveAtivacao, chavePublica: String, modelo: String): String =
        JSONObject()
            .put("chave", chave.texto)
            .put("chavePublica", chavePublica)
            .put("modelo", modelo)
            .toString()
}
