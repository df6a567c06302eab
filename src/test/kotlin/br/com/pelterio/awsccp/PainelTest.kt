/*
 * Robolectric tests that drive MainActivity's panel for the instance "minha": the setup form, the
 * WebView clients that serve the local page, adapt the worker script and grant media, the
 * expired-login redirect, the encrypted password vault and the reload timer. The last tests call
 * the helpers (Instancia, Regioes, Cofre, LoginAws, Permissoes, AdaptadorWorker, Origem, Espera)
 * directly. Most tests open the panel with painel() and then reach the WebView through the static
 * Ccp.view and the clients its shadow records. Events enter through Central.receber as JSON, and
 * timed behaviour is driven by idling the shadow of the main looper.
 */
package br.com.pelterio.awsccp

import android.Manifest
import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.RadioButton
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.AndroidKeyStoreFalso

@RunWith(RobolectricTestRunner::class)
class PainelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the same Robolectric application's preferences, so values the activity saves can be
     * checked here.
     */
    private val prefs = Prefs(app)
    private val inst = Instancia.de("minha")!!
    /**
     * A getter, so each use takes the shadow of the current main looper; idle and idleFor run its
     * queued and delayed tasks.
     */
    private val principal get() = shadowOf(Looper.getMainLooper())

    /**
     * Runs before each test so CifraKeystore, used by the activity and by Cofre, finds a provider
     * named AndroidKeyStore.
     */
    @Before
    fun antes() = AndroidKeyStoreFalso.registrar()

    /**
     * setup() takes the activity to visible, then the panel opens for inst; the controller is
     * returned so tests can still call get() or destroy().
     */
    private fun painel() = Robolectric.buildActivity(MainActivity::class.java).setup().also { it.get().abrirPainel(inst) }

    /**
     * A main-frame GET with no headers, gesture or redirect; only the URL varies between calls.
     */
    private fun pedido(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the set passed to grant, an empty set for deny, or null if the chrome client
     * answered neither before returning.
     */
    private fun permissao(origem: String, vararg pedidos: String): Set<String>? {
        var dado: Set<String>? = null
        shadowOf(Ccp.view).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origem)
            override fun getResources() = arrayOf(*pedidos)
            override fun grant(r: Array<out String>) { dado = r.toSet() }
            override fun deny() { dado = emptySet() }
        })
        return dado
    }

    @Test
    fun configuracaoRecusaOInvalidoESalvaLembrandoARegiao() {
        // A remembered region for inst lets the focus change below fill the region field.
        prefs.regioes = prefs.regioes.lembrar(inst, "sa-east-1")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.painel()
        val (instancia, regiao) = campos(a)
        instancia.setText("minha.exemplo.com")
        botao(a, "Entrar").performClick()
        // A host outside my.connect.aws is refused with a message beginning "Instância inválida".
        assertTrue(textos(a).any { it.startsWith("Instância inválida") })
        instancia.setText("https://MINHA.my.connect.aws")
        // Calling the listener with hasFocus false stands for leaving the field; the upper-case
        // URL must normalise to inst so its remembered sa-east-1 appears.
        instancia.onFocusChangeListener.onFocusChange(instancia, false)
        assertEquals("sa-east-1", regiao.text.toString())
        regiao.setText("brasil")
        botao(a, "Entrar").performClick()
        assertTrue(textos(a).any { it.startsWith("Região inválida") })
        // Neither refusal saved anything, so the stored instance is still null.
        assertNull(prefs.instancia)

        regiao.setText("eu-west-2")
        views(a.window.decorView).filterIsInstance<RadioButton>().first { it.text == "Usuário e senha" }.performClick()
        botao(a, "Entrar").performClick()
        assertEquals(inst, prefs.instancia)
        assertEquals("eu-west-2", prefs.regiao)
        assertEquals(Modo.SENHA, prefs.modo)
        // Saving also overwrites the remembered region, sa-east-1 becoming eu-west-2.
        assertEquals("eu-west-2", prefs.regioes.de("minha"))
        assertEquals(Origem.pagina(inst, "eu-west-2"), shadowOf(Ccp.view).lastLoadedUrl)
    }

    @Test
    fun painelServeAPaginaPassaOWorkerELiberaSoANossaOrigem() {
        val c = painel()
        val wv = Ccp.view!!
        val cliente = shadowOf(wv).webViewClient
        // Opening the panel starts ChamadaService, which the application shadow records as the
        // next started service.
        assertEquals(ChamadaService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Requests under Origem.PREFIXO are answered from assets: ccp.html as HTML that names
        // ccp.js, and a missing file as a 404 response rather than null.
        val html = cliente.shouldInterceptRequest(wv, pedido(Origem.PREFIXO + "ccp.html"))!!
        assertEquals("text/html", html.mimeType)
        assertTrue(html.data.reader().readText().contains("ccp.js"))
        assertEquals(404, cliente.shouldInterceptRequest(wv, pedido(Origem.PREFIXO + "x.js"))!!.statusCode)
        // Without the __awsccpapp marker the request is not intercepted, so the WebView fetches it
        // itself.
        assertNull(cliente.shouldInterceptRequest(wv, pedido("https://${inst.host}/w.js")))
        // With the marker, the lambda receives the URL minus the marker and its bytes end the
        // returned script, after a newline, behind code that mentions 'connect'.
        val worker = Ccp.interceptarWorker(app, pedido("https://${inst.host}/w.js?a=1&__awsccpapp=1"), inst) {
            assertEquals("https://${inst.host}/w.js?a=1", it)
            "original()".toByteArray()
        }!!
        val fonte = worker.data.reader().readText()
        assertTrue(fonte.contains("'connect'") && fonte.endsWith("\noriginal()"))

        // The microphone is refused to a foreign origin and, until RECORD_AUDIO is granted, to the
        // instance too; afterwards only the microphone is given even when the camera is also
        // asked, and OrigemApp.URL gets it as well.
        assertEquals(emptySet<String>(), permissao("https://mal.example", Permissoes.MICROFONE))
        assertEquals(emptySet<String>(), permissao("https://${inst.host}", Permissoes.MICROFONE))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(setOf(Permissoes.MICROFONE), permissao("https://${inst.host}", Permissoes.MICROFONE, Permissoes.CAMERA))
        assertEquals(setOf(Permissoes.MICROFONE), permissao(OrigemApp.URL, Permissoes.MICROFONE))

        // Destroying the activity must clear the static Ccp.view.
        c.destroy()
        assertNull(Ccp.view)
    }

    @Test
    fun loginExpiradoAbreOLoginEAVoltaDaInstanciaRecarregaAPagina() {
        prefs.linkSso = "https://sso.example/app"
        val wv = painel().let { shadowOf(Ccp.view) }
        // With an SSO link stored, an expired login sends the WebView to that link.
        Central.receber(app, Evento.de("""{"tipo":"login_expirado"}""")!!)
        assertEquals("https://sso.example/app", wv.lastLoadedUrl)
        // Going to the instance's sign-in page leaves the loaded URL alone but is recorded in
        // Ccp.urlAtual.
        wv.webViewClient.onPageStarted(Ccp.view, "https://${inst.host}/auth/sign-in", null)
        assertEquals("https://sso.example/app", wv.lastLoadedUrl)
        assertEquals("https://${inst.host}/auth/sign-in", Ccp.urlAtual)
        // Reaching the agent page /ccp-v2/ makes the panel reload the local page.
        wv.webViewClient.onPageStarted(Ccp.view, "https://${inst.host}/ccp-v2/", null)
        assertEquals(Origem.pagina(inst, prefs.regiao), wv.lastLoadedUrl)
        prefs.modo = Modo.SENHA
        // In password mode the same event loads the instance's CCP URL instead of the SSO link.
        Central.receber(app, Evento.de("""{"tipo":"login_expirado"}""")!!)
        assertEquals(inst.ccp, wv.lastLoadedUrl)
    }

    @Test
    fun senhaEnviadaSoEGuardadaCifradaQuandoAceita() {
        prefs.modo = Modo.SENHA
        val a = painel().get()
        // In password mode a submitted credential raises a dialog; its positive button stores it.
        a.aoEnviar(Credencial("ana", "s3nha"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        principal.idle()
        // The vault is the "cofre" entry of the "aws-ccp" preferences: its raw text must not
        // contain the password, yet a new Cofre with the activity's alias decrypts it.
        val bruto = app.getSharedPreferences("aws-ccp", 0).getString("cofre", null)!!
        assertFalse(bruto.contains("s3nha"))
        assertEquals(Credencial("ana", "s3nha"), Cofre({ bruto }, {}, CifraKeystore(MainActivity.ALIAS_COFRE)).de("minha"))
        assertEquals(View.VISIBLE, botao(a, "Esquecer senha").visibility)

        // After reset no dialog exists, so sending the stored credential again must not ask; a new
        // password asks, and the negative button records a refusal for this instance.
        ShadowAlertDialog.reset()
        a.aoEnviar(Credencial("ana", "s3nha"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        a.aoEnviar(Credencial("ana", "nova"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        principal.idle()
        assertTrue(prefs.recusouGuardar(inst))
        // Forgetting clears both the refusal and the stored vault.
        botao(a, "Esquecer senha").performClick()
        assertFalse(prefs.recusouGuardar(inst))
        assertNull(app.getSharedPreferences("aws-ccp", 0).getString("cofre", null))
    }

    @Test
    fun semEventosOuComFalhaAPaginaVoltaDepoisDaEspera() {
        val wv = painel().let { Ccp.view!! }
        val pagina = Origem.pagina(inst, prefs.regiao)
        wv.loadUrl("about:blank")
        // A connection error before any event schedules a reload: still blank at 11 s, reloaded by
        // 19 s, a window that leaves room for a randomised delay.
        shadowOf(wv).webViewClient.onReceivedError(wv, pedido(pagina), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "sem rede"
        })
        principal.idleFor(Duration.ofSeconds(11))
        assertEquals("about:blank", shadowOf(wv).lastLoadedUrl)
        principal.idleFor(Duration.ofSeconds(8))
        assertEquals(pagina, shadowOf(wv).lastLoadedUrl)

        // After a "pronto" event the wait is longer: still blank 45 s after the page starts,
        // reloaded by 95 s.
        Central.receber(app, Evento.de("""{"tipo":"pronto"}""")!!)
        wv.loadUrl("about:blank")
        shadowOf(wv).webViewClient.onPageStarted(wv, pagina, null)
        principal.idleFor(Duration.ofSeconds(45))
        assertEquals("about:blank", shadowOf(wv).lastLoadedUrl)
        principal.idleFor(Duration.ofSeconds(50))
        assertEquals(pagina, shadowOf(wv).lastLoadedUrl)

        // Na página de login o silêncio não recarrega, por mais que o usuário demore.
        Central.receber(app, Evento.de("""{"tipo":"login_expirado"}""")!!)
        shadowOf(wv).webViewClient.onPageStarted(wv, prefs.linkSso, null)
        principal.idleFor(Duration.ofSeconds(180))
        assertEquals(prefs.linkSso, shadowOf(wv).lastLoadedUrl)
    }

    @Test
    fun instanciaERegioesAceitamSoOQueValem() {
        assertEquals("https://minha.my.connect.aws", Instancia.de(" Minha ")?.base)
        assertEquals(Instancia("https://velha.awsapps.com/connect", "velha.awsapps.com"), Instancia.de("https://velha.awsapps.com/connect/ccp-v2"))
        // Each string is passed as the failure message so a wrongly accepted one is named in the
        // report.
        for (ruim in listOf("", "http://minha", "a.b", "-minha", "minha.exemplo.com", "a.b.my.connect.aws")) assertNull(ruim, Instancia.de(ruim))
        // Only /ccp-v2/ on this same host counts as the agent page; null, the root, login and
        // another instance do not.
        assertTrue(inst.paginaDoAtendente("https://minha.my.connect.aws/ccp-v2/"))
        for (nao in listOf(null, "https://minha.my.connect.aws/", "https://minha.my.connect.aws/login", "https://outra.my.connect.aws/ccp-v2/")) {
            assertFalse(nao, inst.paginaDoAtendente(nao))
        }
        assertFalse(Instancia.de("velha.awsapps.com")!!.paginaDoAtendente("https://velha.awsapps.com/connect/login"))
        assertTrue(Instancia.regiaoValida("ap-southeast-2") && !Instancia.regiaoValida("us-east"))

        // Lookups by instance name find the host key minha.my.connect.aws; the entry "b" with
        // region "ruim" gives null.
        val r = Regioes.de("""{"minha.my.connect.aws":"us-west-2","b":"ruim"}""")
        assertEquals("us-west-2", r.de("minha"))
        assertNull(r.de("b"))
        // An invalid region is ignored by lembrar, keeping us-west-2; texto() round-trips through
        // Regioes.de, and malformed JSON gives an empty lookup, not an exception.
        assertEquals("us-west-2", r.lembrar(inst, "ruim").de("minha"))
        assertEquals("eu-west-1", Regioes.de(r.lembrar(inst, "eu-west-1").texto()).de("minha"))
        assertNull(Regioes.de("{quebrado").de("minha"))
    }

    @Test
    fun cofreGuardaPorInstanciaEEsqueceOQueNaoAbre() {
        var guardado: String? = null
        val cofre = Cofre({ guardado }, { guardado = it }, CifraKeystore("cofre-teste"))
        // A credential with an empty user is not stored.
        cofre.guardar(inst, Credencial("", "x"))
        assertFalse(cofre.temAlguma())
        cofre.guardar(inst, Credencial("ana", "s"))
        assertEquals(Credencial("ana", "s"), cofre.de("minha"))
        assertNull(cofre.de("outra"))
        // Forgetting the only instance leaves the stored text null, not an empty map.
        cofre.esquecer(inst)
        assertNull(guardado)
        // An entry that will not decrypt reads as null and is removed; it was the only one, so
        // storage returns to null.
        guardado = """{"minha.my.connect.aws":"AAAA"}"""
        assertNull(cofre.de("minha"))
        assertNull(guardado)
    }

    @Test
    fun loginAwsPermissoesWorkerOrigemEEsperaSeguemSuasRegras() {
        assertEquals(LoginAws.Mensagem.Pedir, LoginAws.mensagem("""{"tipo":"pedir"}"""))
        // The user is trimmed but the password keeps its spaces.
        assertEquals(Credencial("ana", " s "), (LoginAws.mensagem("""{"tipo":"enviado","usuario":" ana ","senha":" s "}""") as LoginAws.Mensagem.Enviado).credencial)
        // Null for a missing password, a 257-character user, an object without tipo and text that
        // is not JSON.
        for (m in listOf("""{"tipo":"enviado","usuario":"ana"}""", """{"tipo":"enviado","usuario":"${"a".repeat(257)}","senha":"s"}""", "{}", "x")) assertNull(LoginAws.mensagem(m))
        val c = Credencial("ana", "s")
        // Offered only in password mode, when the credential differs from the stored one and the
        // last flag is false.
        assertTrue(LoginAws.oferecerGuardar(Modo.SENHA, c, null, false))
        assertFalse(LoginAws.oferecerGuardar(Modo.SSO, c, null, false) || LoginAws.oferecerGuardar(Modo.SENHA, c, c, false) || LoginAws.oferecerGuardar(Modo.SENHA, c, null, true))
        // One label before apps.signin.aws is accepted, two are not.
        assertTrue(LoginAws.origemValida("https://x-1.apps.signin.aws") && !LoginAws.origemValida("https://a.b.apps.signin.aws"))

        // Microphone alone with a false first flag yields nothing; camera with a true first flag
        // is given despite a false second, and the unknown name "outra" is dropped.
        assertEquals(emptySet<String>(), Permissoes.liberar(arrayOf(Permissoes.MICROFONE), false, true, true))
        assertEquals(setOf(Permissoes.CAMERA), Permissoes.liberar(arrayOf(Permissoes.CAMERA, "outra"), true, false, true))

        // Only https URLs on the instance host, ending in .js and with __awsccpapp=1, give back
        // the URL with the marker removed.
        assertEquals("https://minha.my.connect.aws/w.js", AdaptadorWorker.original("https://minha.my.connect.aws/w.js?__awsccpapp=1", inst))
        for (nao in listOf("http://minha.my.connect.aws/w.js?__awsccpapp=1", "https://mal.example/w.js?__awsccpapp=1",
                "https://minha.my.connect.aws/w.css?__awsccpapp=1", "https://minha.my.connect.aws/w.js?__awsccpapp=2")) {
            assertNull(nao, AdaptadorWorker.original(nao, inst))
        }

        // The local page carries the CCP address and region as percent-encoded query parameters.
        assertEquals("https://appassets.androidplatform.net/app/ccp.html?ccp=https%3A%2F%2Fminha.my.connect.aws%2Fccp-v2%2F&regiao=us-east-1",
            Origem.pagina(inst, "us-east-1"))
        // A host that merely begins with the asset domain is foreign, and so is null.
        assertFalse(Origem.ehNossa("https://appassets.androidplatform.net.mal.example/app/") || Origem.ehNossa(null))
        // Another host with the same path is not served.
        assertNull(Origem.servir(app, pedido("https://minha.my.connect.aws/app/ccp.html")))
        assertNotNull(Origem.servir(app, pedido(Origem.PREFIXO + "connect-streams-min.js")))

        // Worked values: attempt 0 with jitter 0.5 gives 15 s, attempt 2 with 0.0 gives 48 s,
        // attempt 50 with 1.0 is capped at 360 s, and negative inputs give 12 s without failing.
        assertEquals(15_000L, Espera.proxima(0, 0.5))
        assertEquals(48_000L, Espera.proxima(2, 0.0))
        assertEquals(360_000L, Espera.proxima(50, 1.0))
        assertEquals(12_000L, Espera.proxima(-3, -1.0))
    }
}
