package br.com.pelterio.awsccp

import org.json.JSONObject

/*
 * Memória de regiões por instância. Imutável: `lembrar` devolve uma
 * instância nova em vez de alterar esta.
 *
 * Só regiões válidas entram, tanto em `lembrar` quanto ao ler o JSON gravado.
 */
class Regioes private constructor(private val mapa: Map<String, String>) {

    /**
     * An invalid region returns this unchanged; a host already remembered is overwritten.
     */
    fun lembrar(inst: Instancia, regiao: String): Regioes =
        if (Instancia.regiaoValida(regiao)) Regioes(mapa + (inst.host to regiao)) else this

    /**
     * Null when the typed text is not a valid instance or its host was never remembered.
     */
    fun de(digitado: String): String? = Instancia.de(digitado)?.let { mapa[it.host] }

    fun texto(): String = JSONObject(mapa).toString()

    companion object {
        fun de(texto: String?): Regioes {
            val json = try {
                texto?.let(::JSONObject) ?: return Regioes(emptyMap())
            } catch (e: Exception) {
                // JSON ausente ou corrompido: nada é lembrado.
                return Regioes(emptyMap())
            }
            val m = mutableMapOf<String, String>()
            json.keys().forEach { k ->
                val regiao = json.optString(k)
                // Invalid entries are dropped one by one; the valid ones are kept.
                if (Instancia.regiaoValida(regiao)) m[k] = regiao
            }
            return Regioes(m)
        }
    }
}
