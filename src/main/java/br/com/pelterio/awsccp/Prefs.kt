/*
 * Keeps the app's settings in the private SharedPreferences file "aws-ccp", one key per property,
 * and each getter returns a default when its key is missing. Each setter writes through apply().
 * Composite values are stored as strings: an Instancia by its `base` and rebuilt with
 * Instancia.de, and the Regioes map as its JSON text, read back through Regioes.de.
 */
package br.com.pelterio.awsccp

import android.content.Context
import android.content.SharedPreferences

/** Armazena localmente as preferências não secretas do app. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("aws-ccp", Context.MODE_PRIVATE)

    /**
     * Setting null stores a null string, which SharedPreferences treats as removing the key.
     */
    var instancia: Instancia?
        get() = sp.getString("instancia", null)?.let(Instancia::de)
        set(v) { sp.edit().putString("instancia", v?.base).apply() }

    var regiao: String
        get() = sp.getString("regiao", null) ?: "us-east-1"
        set(v) { sp.edit().putString("regiao", v).apply() }

    /**
     * Any stored value other than "SENHA", whether missing or unknown, reads as SSO.
     */
    var modo: Modo
        get() = if (sp.getString("modo", null) == Modo.SENHA.name) Modo.SENHA else Modo.SSO
        set(v) { sp.edit().putString("modo", v.name).apply() }

    var linkSso: String
        get() = sp.getString("linkSso", null) ?: LINK_SSO_PADRAO
        set(v) { sp.edit().putString("linkSso", v).apply() }

    var regioes: Regioes
        get() = Regioes.de(sp.getString("regioes", null))
        set(v) { sp.edit().putString("regioes", v.texto()).apply() }

    // O usuário já recusou guardar a senha desta instância (host)?
    fun recusouGuardar(inst: Instancia) =
        inst.host in (sp.getStringSet("recusas", null) ?: emptySet())

    fun marcarRecusa(inst: Instancia) {
        // Writes a new set with the host added and never changes the set returned by getStringSet.
        // Adding a host already in the set leaves it unchanged.
        sp.edit().putStringSet("recusas",
            (sp.getStringSet("recusas", null) ?: emptySet()) + inst.host).apply()
    }

    fun limparRecusas() = sp.edit().remove("recusas").apply()

    // Devolve true só na primeira consulta de cada chave e marca a chave como vista.
    fun primeiraVez(chave: String): Boolean {
        // The flag key is "ja_" plus chave, so chave "aviso" is stored as "ja_aviso".
        if (sp.getBoolean("ja_$chave", false)) return false
        sp.edit().putBoolean("ja_$chave", true).apply()
        return true
    }

    companion object {
        const val LINK_SSO_PADRAO = "https://myapps.microsoft.com"
    }
}
