package br.com.pelterio.awsccp

import java.util.Base64
import org.json.JSONObject

/**
 * Chave de ativação assinada, presa a um `aparelho`.
 *
 * Além do relógio local, o estado compara com o maior instante já visto e recusa
 * relógio regredido.
 */
class Licenca private constructor(
    val plano: Plano,
    val aparelho: String,
    val emitida: Long,
    /** Fim da assinatura; vitalícia não tem fim. */
    val ate: Long?,
) {
    sealed interface Estado {
        /** [ate] nulo = vitalícia; [renovar] = emitida há um dia ou mais. */
        data class Ativa(val ate: Long?, val renovar: Boolean) : Estado
        data object Vencida : Estado
        data object OutroAparelho : Estado

        /** O relógio do aparelho está antes da emissão ou do último instante visto, além da folga. */
        data object RelogioAtrasado : Estado
    }

    fun estado(agora: Long, meuAparelho: String, ultimoVisto: Long): Estado {
        // The device is checked first, so a key for another device is reported as such even when
        // the clock is wrong or the key has expired.
        if (aparelho != meuAparelho) return Estado.OutroAparelho
        // With a 5-minute slack, if ultimoVisto is 10:00, then 09:56 is still accepted and 09:54
        // is rejected.
        if (agora < emitida - FOLGA || agora < ultimoVisto - FOLGA) return Estado.RelogioAtrasado
        val fim = ate
        // The end instant is exclusive: agora == ate already counts as expired.
        if (fim != null && agora >= fim) return Estado.Vencida
        // Renewal is flagged once 86,400,000 ms (24 h) have passed since issue.
        return Estado.Ativa(fim, renovar = agora - emitida >= DIA)
    }

    companion object {
        /** Folga para um relógio alguns minutos atrasado. */
        private const val FOLGA = 5 * 60_000L

        private const val DIA = 86_400_000L

        /** Versão suportada do payload; qualquer outra é recusada. */
        private const val VERSAO = 1

        /**
         * Valida assinatura e estrutura; devolve null para QUALQUER coisa inválida.
         * A assinatura é conferida ANTES de o JSON ser lido.
         */
        fun ler(token: String?, assinatura: Assinatura): Licenca? {
            // The token is "payload.signature", and both parts are base64url. A token with any
            // other number of dots is rejected.
            val partes = token?.split('.') ?: return null
            if (partes.size != 2) return null
            return try {
                val dados = Base64.getUrlDecoder().decode(partes[0])
                val sig = Base64.getUrlDecoder().decode(partes[1])
                if (!assinatura.confere(dados, sig)) return null
                val json = JSONObject(String(dados, Charsets.UTF_8))
                // A missing or non-integer field, or an unknown plan name, throws and ends up as
                // null.
                if (json.getInt("v") != VERSAO) return null
                val plano = Plano.valueOf(json.getString("plano"))
                val ate = when {
                    // Vitalícia não tem fim; um `ate` nela torna a chave inválida.
                    plano == Plano.VITALICIA -> if (json.has("ate")) return null else null
                    else -> json.getLong("ate")
                }
                Licenca(
                    plano = plano,
                    aparelho = json.getString("aparelho"),
                    emitida = json.getLong("emitida"),
                    ate = ate,
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
