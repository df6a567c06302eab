package br.com.pelterio.awsccp

import android.content.Context
import android.util.Log
import android.view.ContextThemeWrapper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * CCP hospedado num WebView na origem real da Connect.
 *
 * Cuida do SharedWorker (substituído por um shim e por um adaptador no script do worker),
 * do userAgent, do autoplay, dos cookies e da ponte "Nativo".
 */
object Ccp {

    /** Referência para injetar comandos no CCP. Viva enquanto o WebView existe. */
    @Volatile
    var view: WebView? = null

    /** URL com que o CCP foi carregado. */
    @Volatile
    var urlAtual: String? = null

    /**
     * Text of worker-adaptador.js, read from assets on the first interception and reused
     * afterwards.
     */
    @Volatile
    private var adaptador: String? = null

    /** WebView do CCP existe? */
    val aberto: Boolean get() = view != null

    /**
     * Injeta um comando na página do CCP.
     *
     * Volta true se havia WebView para receber o comando; não confirma que ele foi executado.
     */
    private fun js(codigo: String): Boolean {
        // The command runs later on the WebView's thread, so a true result only means it was
        // queued.
        val w = view ?: return false
        w.post { w.evaluateJavascript(codigo, null) }
        return true
    }

    /** Atende o contato nomeado pela ponte web do CCP. */
    fun atender(contato: String): Boolean =
        js("window.ccpApp && ccpApp.atender(" + JSONObject.quote(contato) + ")")

    fun recusar(contato: String): Boolean =
        js("window.ccpApp && ccpApp.recusar(" + JSONObject.quote(contato) + ")")

    /** Deixa o agente offline diretamente no CCP. */
    fun ficarOffline(): Boolean =
        js("window.ccpApp && ccpApp.ficarOffline()")

    /**
     * Instala o shim de SharedWorker antes de qualquer script da página.
     *
     * Volta false se o WebView não suporta scripts no início do documento.
     */
    fun instalarSharedWorker(webView: WebView, instancia: Instancia): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
        val shim = webView.context.assets.open("web/sharedworker-shim.js")
            .bufferedReader().use { it.readText() }
        // Only these two origins get the shim injected; other frames and pages do not.
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            shim,
            // só a instância da conta e os assets locais recebem o shim
            setOf("https://${instancia.host}", OrigemApp.URL),
        )
        return true
    }

    /**
     * Intercepta o pedido do script do worker, baixa o original e devolve-o precedido
     * do adaptador de worker-adaptador.js.
     */
    fun interceptarWorker(
        ctx: Context,
        pedido: WebResourceRequest,
        instancia: Instancia,
        // testes podem trocar a rede por um fake
        buscar: (url: String) -> ByteArray? = ::baixar,
    ): WebResourceResponse? {
        // A null result means no substitute response, for non-GET requests and for URLs that
        // AdaptadorWorker.original does not map.
        if (!"GET".equals(pedido.method, ignoreCase = true)) return null
        val url = pedido.url.toString()
        val original = AdaptadorWorker.original(url, instancia) ?: return null

        // Baixa na thread que chamou, que fica presa até a resposta ser devolvida.
        val worker = buscar(original)
        Log.d("AwsCcp", "worker: $original -> ${worker?.size ?: "falhou"}")
        // When the download fails, nothing is substituted.
        if (worker == null) return null

        // Two first calls at once may both read the asset; each stores the same text.
        val js = adaptador ?: ctx.assets.open("web/worker-adaptador.js")
            .bufferedReader().use { it.readText() }.also { adaptador = it }
        // The downloaded worker is decoded as UTF-8 whatever charset the server declares.
        val fonte = AdaptadorWorker.adaptar(js, worker.toString(Charsets.UTF_8))
        // no-store keeps the adapted script out of the cache, so each load goes through this
        // interception again.
        return WebResourceResponse(
            "application/javascript",
            "utf-8",
            ByteArrayInputStream(fonte.toByteArray(Charsets.UTF_8)),
        ).apply { responseHeaders = mapOf("Cache-Control" to "no-store") }
    }

    // GET cru com os cookies da sessão web; null em qualquer falha ou resposta diferente de 200.
    private fun baixar(url: String): ByteArray? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            // Up to 10 s to connect and 15 s per read, all spent on the calling thread.
            c.connectTimeout = 10000
            c.readTimeout = 15000
            // Redirects are not followed; a 3xx response then gives null, since only 200 is
            // accepted.
            c.instanceFollowRedirects = false
            // The request carries the WebView's cookies for this URL, so the download uses the
            // same web session.
            CookieManager.getInstance().getCookie(url)?.let { c.setRequestProperty("Cookie", it) }
            c.setRequestProperty("Accept", "*/*")
            if (c.responseCode != 200) null else c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    fun criarWebView(ctx: Context): WebView =
        object : WebView(ContextThemeWrapper(ctx, android.R.style.Theme_Material_Light_NoActionBar)) {
            override fun onWindowVisibilityChanged(visibilidade: Int) {
                // O WebView sempre se vê visível, mesmo com a janela oculta.
                super.onWindowVisibilityChanged(VISIBLE)
            }
        }

    fun configurar(webView: WebView, instancia: Instancia) {
        instalarSharedWorker(webView, instancia)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets the CCP play audio without a user tap.
            mediaPlaybackRequiresUserGesture = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true

            // Tira o "; wv" do userAgent.
            userAgentString = userAgentString.replace("; wv", "")
        }
        // Cookies ligados, inclusive os de terceiros.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // Contexto da aplicação, não da activity.
        webView.addJavascriptInterface(Ponte(webView.context.applicationContext), "Nativo")
    }
}
