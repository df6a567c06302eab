package br.com.pelterio.awsccp

import org.json.JSONObject

/**
 * Leitura do JSON que a página do portal manda para o app.
 *
 * Campo que não conhecemos é ignorado; um `tipo` desconhecido ou
 * ausente faz a leitura devolver nulo.
 */
data class Evento(
    val tipo:       Tipo,
    val contato:    String?,
    val canal:      Canal,
    val quem:       String?,
    val fila:       String?,
    val estado:     String?,
    val detalhe:    String?,
    /** Quem abriu a ligação, quando informado. */
    val iniciacao:  String? = null,
) {
    /**
     * The chave values are what the page sends, so changing one stops that type from being read.
     */
    enum class Tipo(val chave: String) {
        PRONTO("pronto"),
        AGENTE("agente"),
        CHEGANDO("chegando"),
        ATENDIDO("atendido"),
        PERDIDO("perdido"),
        ENCERRADO("encerrado"),
        LOGIN_EXPIRADO("login_expirado"),
        ACESSO_NEGADO("acesso_negado"),
        ERRO("erro"),
        PULSO("pulso"),
        INCOMPATIVEL("incompativel"),
    }

    companion object {
        // Tamanho máximo de cada campo de texto lido; o excesso é cortado.
        const val LIMITE = 120

        /**
         * Lookup is by chave, not enum name, so every chave must be unique.
         */
        private val TIPOS = Tipo.entries.associateBy { it.chave }

        fun de(json: String): Evento? {
            // Malformed JSON returns null instead of throwing.
            val obj = try { JSONObject(json) } catch (e: Exception) { return null }
            val tipo = TIPOS[obj.texto("tipo")] ?: return null

            // "Chegando" sem o contato não serve para nada; devolve
            // nulo em vez de um evento pela metade.
            val contato = obj.texto("contato")
            if (tipo == Tipo.CHEGANDO && contato == null) return null

            return Evento(
                tipo       = tipo,
                contato    = contato,
                canal      = Canal.de(obj.texto("canal"), obj.texto("subtipo")),
                quem       = obj.texto("quem"),
                fila       = obj.texto("fila"),
                estado     = obj.texto("estado"),
                detalhe    = obj.texto("detalhe"),
                iniciacao  = obj.texto("iniciacao"),
            )
        }

        // Texto aparado e limitado a LIMITE; ausente, nulo ou vazio vira nulo.
        private fun JSONObject.texto(campo: String): String? {
            if (!has(campo) || isNull(campo)) return null
            // Trimming comes before the emptiness check, so a field of only spaces yields null.
            // For example, "  abc  " becomes "abc", and a longer value keeps its first 120
            // characters.
            return optString(campo).trim().ifEmpty { null }?.take(LIMITE)
        }
    }
}
