package br.com.pelterio.awsccp

import java.util.Base64
import org.json.JSONObject

/**
 * Memória das credenciais, UMA entrada por instância AWS, guardada
 * cifrada pela [Cifra] recebida.
 */
class Cofre(
    private val ler:    () -> String?,
    private val gravar: (String?) -> Unit,
    private val cifra:  Cifra,
) {
    /**
     * Absent or unparseable stored text reads as an empty map, so a corrupt store looks like no
     * accounts instead of throwing.
     */
    private fun mapa(): JSONObject =
        try { JSONObject(ler() ?: "{}") } catch (e: Exception) { JSONObject() }

    private fun salvar(m: JSONObject) = gravar(
        // vazio vira nulo, para o arquivo não sobreviver em branco
        if (m.length() == 0) null else m.toString()
    )

    /** Lembra a conta. Sem usuário ou senha, não lembra nada. */
    fun guardar(inst: Instancia, c: Credencial) {
        // A blank user or password leaves any earlier entry for this host untouched.
        if (c.usuario.isEmpty() || c.senha.isEmpty()) return
        val carga = JSONObject().put("u", c.usuario).put("s", c.senha).toString()
        val cifrado = Base64.getEncoder()
            .encodeToString(cifra.cifrar(carga.toByteArray(Charsets.UTF_8)))
        salvar(mapa().put(inst.host, cifrado))
    }

    /**
     * As credenciais DESTA conta, se houver algumas. `null` para
     * uma conta ainda não guardada.
     */
    fun de(digitado: String): Credencial? {
        val inst  = Instancia.de(digitado) ?: return null
        // optString returns empty for an unknown host, which ends here as no saved account.
        val bruto = mapa().optString(inst.host).ifEmpty { return null }
        return try {
            val carga = cifra.decifrar(Base64.getDecoder().decode(bruto))
            val atd   = JSONObject(String(carga, Charsets.UTF_8))
            Credencial(atd.getString("u"), atd.getString("s"))
        } catch (e: Exception) {
            // O que estava guardado não abre mais: esquece tudo.
            esquecerTudo()
            null
        }
    }

    /**
     * Removing the last host empties the map, so salvar writes null.
     */
    fun esquecer(inst: Instancia) = salvar(mapa().apply { remove(inst.host) })

    /** Apaga as memórias de TODAS as contas. */
    fun esquecerTudo() = gravar(null)

    fun temAlguma(): Boolean = mapa().length() > 0
}
