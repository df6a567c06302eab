package br.com.pelterio.awsccp

/**
 * Os planos de licença; o [prefixo] da chave indica o plano.
 */
enum class Plano(val prefixo: String) {
    /**
     * The empty prefix means every key starts with MENSAL's prefix, so prefix matching has to try
     * ANUAL and VITALICIA first.
     */
    MENSAL(""),
    ANUAL("1A"),
    VITALICIA("VV"),
}
