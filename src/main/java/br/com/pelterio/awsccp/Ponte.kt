package br.com.pelterio.awsccp

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * A ponte JavaScript → app.
 *
 * Eventos só são aceitos enquanto a página atual é a NOSSA; o JSON precisa
 * virar um [Evento] conhecido, que então vai pra [Central].
 */
class Ponte(private val ctx: Context) {
    @JavascriptInterface
    fun evento(json: String) {
        // Any page loaded in the WebView can call this method; events are dropped unless the
        // current URL is under Origem.PREFIXO.
        if (!Origem.ehNossa(Ccp.urlAtual)) return
        // JSON that does not become a known Evento is ignored without error.
        val e = Evento.de(json) ?: return
        Central.receber(ctx, e)
    }
}
