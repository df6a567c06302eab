/*
 * Three possible replies: an issued token, a refusal, or a failure, each with one string.
 */
package br.com.pelterio.awsccp

sealed interface RespostaApi {
    data class Emitida(val token: String) : RespostaApi
    data class Recusada(val motivo: String) : RespostaApi
    data class Falhou(val motivo: String) : RespostaApi
}
