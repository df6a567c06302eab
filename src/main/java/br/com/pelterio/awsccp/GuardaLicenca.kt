package br.com.pelterio.awsccp

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * Memória da licença nas preferências do app: o token, o último
 * relógio visto e a chave de ativação, guardada cifrada.
 */
class GuardaLicenca(ctx: Context) {

    private val sp = ctx.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)
    private val cifra = CifraKeystore(ALIAS_CIFRA)

    val token: String? get() = sp.getString("token", null)

    fun chave(): ChaveAtivacao? {
        val bruto = sp.getString("chave", null) ?: return null
        return try {
            // Any failure to decode, decipher or parse is treated as having no saved key.
            ChaveAtivacao.ler(String(cifra.decifrar(Base64.getDecoder().decode(bruto)), Charsets.UTF_8))
        } catch (e: Throwable) { null }
    }

    /**
     * Grava com commit, de forma síncrona.
     */
    fun guardar(token: String, chave: ChaveAtivacao?, servidor: Long) {
        val editar = sp.edit()
            .putString("token", token)
            .putLong("visto", servidor)
        // A null chave keeps any previously saved key instead of erasing it.
        if (chave != null) {
            editar.putString(
                "chave",
                Base64.getEncoder().encodeToString(
                    cifra.cifrar(chave.texto.toByteArray(Charsets.UTF_8))
                )
            )
        }
        // commit returns only after the disk write, so the token, clock and key are stored before
        // this method returns.
        editar.commit()
    }

    fun apagar() {
        // "visto" is kept, so the clock floor survives apagar.
        sp.edit().remove("token").remove("chave").commit()
    }

    /**
     * Grava e devolve o MAIOR entre o relógio gravado e o informado,
     * para que o relógio visto nunca volte atrás.
     */
    fun verAgora(agora: Long): Long {
        // For example, stored 1000 and agora 900 returns 1000 and writes 1000 again.
        val vigente = maxOf(sp.getLong("visto", 0L), agora)
        sp.edit().putLong("visto", vigente).commit()
        return vigente
    }

    companion object {
        const val ARQUIVO = "licenca"
        const val ALIAS_CIFRA = "ary-ccp-licenca"
    }
}
