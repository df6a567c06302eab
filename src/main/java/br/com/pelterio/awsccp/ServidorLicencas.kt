package br.com.pelterio.awsccp

import java.util.Base64

/** Além do endereço do servidor de licenças, concentra a chave que confere as assinaturas devolvidas. */
object ServidorLicencas {
    const val ENDERECO = "https://servidor-chaves.example"
    const val CHAVE_PUBLICA =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEUf-PvVE0PMmiutThK7ieQvHSbJVXvhhDv5aLBMN9ZIq3KBFiGM7Vdx0lzDjKMTTOCuKyHe5O8UrLT8LVNfmn_g"

    /**
     * Uses the URL-safe Base64 decoder, which accepts the - and _ in CHAVE_PUBLICA. Built only on
     * first use.
     */
    val assinatura: Assinatura by lazy { AssinaturaEcdsa(Base64.getUrlDecoder().decode(CHAVE_PUBLICA)) }
}
