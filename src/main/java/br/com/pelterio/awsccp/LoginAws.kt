package br.com.pelterio.awsccp

import org.json.JSONObject

object LoginAws {

    /** Regra de origem do canal de login: só páginas `*.apps.signin.aws`. */
    const val REGRA_ORIGEM = "https://*.apps.signin.aws"

    fun origemValida(origem: String): Boolean = ORIGEM.matches(origem)

    /** Lê a mensagem da página; null para JSON inválido, tipo desconhecido ou campos vazios ou longos demais. */
    fun mensagem(json: String): Mensagem? {
        val msg = try { JSONObject(json) } catch (_: Exception) { return null }
        // A missing "tipo" reads as an empty string and falls through to null.
        return when (msg.optString("tipo")) {
            "pedir" -> Mensagem.Pedir
            "enviado" -> {
                // Only the username is trimmed; whitespace in the password is kept as sent.
                val usuario = msg.optString("usuario").trim()
                val senha = msg.optString("senha")
                if (usuario.isEmpty() || senha.isEmpty()) null
                else if (usuario.length > LIMITE || senha.length > LIMITE) null
                else Mensagem.Enviado(Credencial(usuario, senha))
            }
            else -> null
        }
    }

    /**
     * Oferece guardar só no modo senha, quando a credencial enviada é diferente da
     * guardada e a oferta não foi recusada.
     */
    fun oferecerGuardar(
        modo: Modo,
        enviada: Credencial?,
        guardada: Credencial?,
        recusada: Boolean,
    ): Boolean = modo == Modo.SENHA && enviada != null && enviada != guardada && !recusada

    sealed interface Mensagem {
        data object Pedir : Mensagem

        data class Enviado(val credencial: Credencial) : Mensagem
    }

    private val ORIGEM = Regex("^https://[a-z0-9-]+\\.apps\\.signin\\.aws$")

    /**
     * The limit is counted in UTF-16 characters.
     */
    private const val LIMITE = 256
}
