package br.com.pelterio.awsccp

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/** Instala o canal entre a página de login da AWS e o app; devolve false se o WebView não o suporta. */
object LoginAwsCanal {

    @SuppressLint("RequiresFeature")
    fun instalar(
        wv: WebView,
        guardada: () -> Credencial?,
        aoEnviar: (Credencial) -> Unit,
    ): Boolean {
        // Both features are checked before anything is registered, so a false result leaves the
        // WebView unchanged.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
        WebViewCompat.addWebMessageListener(
            wv,
            "AwsCcpCofre",
            setOf(LoginAws.REGRA_ORIGEM),
        ) { _, mensagem, origem, principal, resposta ->
            // Só aceita o frame principal, em porta padrão, com origem do signin.
            if (!principal || origem.port != -1 || !LoginAws.origemValida("${origem.scheme}://${origem.host}")) {
                return@addWebMessageListener
            }
            // Messages without data, and messages that fail parsing, are dropped silently.
            when (val msg = LoginAws.mensagem(mensagem.data ?: return@addWebMessageListener)) {
                is LoginAws.Mensagem.Enviado -> aoEnviar(msg.credencial)
                // Responde pelo próprio canal com a credencial guardada, se houver.
                LoginAws.Mensagem.Pedir -> guardada()?.let {
                    // The reply goes only to the frame that asked, never to other pages.
                    resposta.postMessage(
                        JSONObject().put("usuario", it.usuario).put("senha", it.senha).toString(),
                    )
                }
                null -> Unit
            }
        }
        // The bridge script is read from the app assets and injected at document start for the
        // same signin origins as the listener.
        val ponte = wv.context.assets.open("web/login-aws.js").bufferedReader().use { it.readText() }
        WebViewCompat.addDocumentStartJavaScript(wv, ponte, setOf(LoginAws.REGRA_ORIGEM))
        return true
    }
}
