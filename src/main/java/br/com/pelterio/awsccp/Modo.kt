package br.com.pelterio.awsccp

/**
 * Only SENHA lets the app offer to store a sent credential.
 */
enum class Modo {
    /** Login por SSO. */
    SSO,

    /** Usuário do Connect + senha, autofillados. */
    SENHA,
}
