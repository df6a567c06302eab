package br.com.pelterio.awsccp

import java.net.URI

/**
 * Detecção do adaptador, separada do WebView. O app reconhece a requisição do worker pelo
 * marcador abaixo.
 */
object AdaptadorWorker {
    const val PARAM = "__awsccpapp"

    /** URL original do worker, sem o marcador, ou null se [url] não for uma requisição do worker. */
    fun original(url: String, instancia: Instancia): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        val host = uri.host?.lowercase() ?: return null
        if (host != instancia.host && host != OrigemApp.HOST) return null
        if (!uri.path?.lowercase().orEmpty().endsWith(".js")) return null
        val consulta = uri.rawQuery?.split('&') ?: return null
        // The marker must appear exactly as "__awsccpapp=1"; any other value or encoding is not
        // treated as a worker request.
        if (!consulta.contains("$PARAM=1")) return null
        val restantes = consulta.filter { it != "$PARAM=1" }
        val base = url.substringBefore('?')
        return if (restantes.isEmpty()) base else "$base?${restantes.joinToString("&")}"
    }

    /** Adaptador prefixado ao worker original. */
    fun adaptar(adaptador: String, original: String): String = adaptador + "\n" + original
}
