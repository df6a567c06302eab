package br.com.pelterio.awsccp

import java.net.URI

/**
 * A instância do Connect, derivada do alias ou endereço digitado.
 *
 * O padrão é `my.connect.aws` (instâncias novas);
 * `awsapps.com` continua reconhecido para instâncias antigas.
 */
data class Instancia(val base: String, val host: String) {

    /** O alias digitado, sem o domínio. */
    val alias: String
        get() = if (host.endsWith(DOMINIO)) host.removeSuffix(DOMINIO) else host

    val ccp: String get() = "$base/ccp-v2/"

    /** Prefixo de login de instâncias antigas; vazio nas novas. */
    private val prefixo: String
        get() = if (host.endsWith(DOMINIO_ANTIGO)) "/connect" else ""

    /** Verdadeiro para uma página desta instância que não é a raiz nem uma página de login. */
    fun paginaDoAtendente(url: String?): Boolean {
        // A null or unparseable address is never an agent page.
        val uri = try { URI(url ?: return false) } catch (_: Exception) { return false }
        // The stored host is always lowercase, because de() lowercases its input before building
        // it.
        if (uri.host?.lowercase() != host) return false
        // On older instances the "/connect" prefix is removed first, so "/connect/login" is
        // treated as the "/login" page.
        val caminho = (uri.path ?: "").lowercase().removePrefix(prefixo)
        if (caminho.isEmpty() || caminho == "/") return false
        return PAGINAS_DE_LOGIN.none { caminho.startsWith(it) }
    }

    companion object {
        const val DOMINIO = ".my.connect.aws"

        private const val DOMINIO_ANTIGO = ".awsapps.com"

        /**
         * The alias is 1 to 62 characters of lowercase letters, digits and hyphens, and it cannot
         * start or end with a hyphen.
         */
        private val ALIAS = Regex("^[a-z0-9]([a-z0-9-]{0,60}[a-z0-9])?$")

        private val REGIAO = Regex("^[a-z]{2}(-[a-z]+)+-\\d$")

        private val PAGINAS_DE_LOGIN = listOf("/auth", "/login")

        /**
         * Aceita um alias puro ou um endereço https em `my.connect.aws` ou `awsapps.com`.
         * Qualquer outro host com ponto é recusado.
         */
        fun de(entrada: String): Instancia? {
            val limpa = entrada.trim().lowercase()
            if (limpa.isEmpty()) return null
            val comEsquema = if ("://" in limpa) limpa else "https://$limpa"
            val host = try {
                val uri = URI(comEsquema)
                if (uri.scheme != "https") return null
                uri.host ?: return null
            } catch (_: Exception) {
                return null
            }

            val estiloAntigo = host.endsWith(DOMINIO_ANTIGO)
            val alias = when {
                // A dotted prefix like "a.b.my.connect.aws" leaves "a.b", which then fails the
                // alias check.
                host.endsWith(DOMINIO) -> host.removeSuffix(DOMINIO)
                estiloAntigo -> host.removeSuffix(DOMINIO_ANTIGO)
                '.' in host -> return null
                else -> host
            }
            if (!ALIAS.matches(alias)) return null

            return if (estiloAntigo) {
                Instancia("https://$alias$DOMINIO_ANTIGO/connect", "$alias$DOMINIO_ANTIGO")
            } else {
                Instancia("https://$alias$DOMINIO", "$alias$DOMINIO")
            }
        }

        /** Formato de uma região AWS válida. */
        fun regiaoValida(regiao: String): Boolean = REGIAO.matches(regiao)
    }
}
