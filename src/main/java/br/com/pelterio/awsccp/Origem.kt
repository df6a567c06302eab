package br.com.pelterio.awsccp

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.net.URLEncoder

/**
 * A página do CCP servida do PRÓPRIO app.
 *
 * O app carrega UMA página nossa, dos assets, numa origem https FIXA
 * (appassets.androidplatform.net). A URL do CCP e a região chegam POR
 * PARÂMETRO na URL da página.
 */
object Origem {
    const val SITE = "https://" + OrigemApp.HOST
    /**
     * The trailing "/app/" keeps other paths, and hosts that merely begin with HOST, from passing
     * ehNossa.
     */
    const val PREFIXO = "$SITE/app/"

    /** URL completa da página do CCP pra uma instância + região. */
    fun pagina(instancia: Instancia, regiao: String): String =
        "${PREFIXO}ccp.html?ccp=${URLEncoder.encode(instancia.ccp, "UTF-8")}" +
            "&regiao=${URLEncoder.encode(regiao, "UTF-8")}"

    /** É da nossa origem (https fixa do app)? Gancho do WebViewClient. */
    fun ehNossa(url: String?): Boolean = url != null && url.startsWith(PREFIXO)

    // Arquivos servidos dos assets, com o tipo MIME de cada um.
    private val ARQUIVOS = mapOf(
        "ccp.html" to "text/html",
        "ccp.js" to "application/javascript",
        "connect-streams-min.js" to "application/javascript",
    )

    /**
     * Serve um arquivo de assets/web/ quando a requisição é NOSSA;
     * arquivo desconhecido recebe 404. Fora da nossa origem (ou sem
     * caminho), `null`.
     */
    fun servir(ctx: Context, pedido: WebResourceRequest): WebResourceResponse? {
        if (!ehNossa(pedido.url.toString())) return null
        // Only the last path segment picks the file, so "/app/x/ccp.js" serves the same asset as
        // "/app/ccp.js".
        val nome = pedido.url.path?.substringAfterLast('/') ?: return null
        // Unknown names get an explicit 404 instead of null, so the WebView does not try to load
        // them by itself.
        val mime = ARQUIVOS[nome] ?: return WebResourceResponse(
            "text/plain", "utf-8", 404, "Not Found", null, null,
        )
        // no-store makes every page load read the assets again.
        return WebResourceResponse(
            mime, "utf-8",
            ctx.assets.open("web/$nome"),
        ).apply { responseHeaders = mapOf("Cache-Control" to "no-store") }
    }
}
