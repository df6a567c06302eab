package br.com.pelterio.awsccp

/** Usuário e senha do CCP. */
data class Credencial(val usuario: String, val senha: String) {
    /**
     * Replaces the generated toString, which would print the password in plain text.
     */
    override fun toString() = "Credencial(usuario=$usuario, senha=***)" // senha fora do log
}
