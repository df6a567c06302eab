package br.com.pelterio.awsccp

/**
 * Identidade da origem que serve a página do CCP: o host reservado pelo
 * Android para assets locais e a URL https correspondente.
 */
object OrigemApp {
    /**
     * Android reserves this host for local content, so no real server answers it.
     */
    const val HOST = "appassets.androidplatform.net"
    const val URL = "https://$HOST"
}
