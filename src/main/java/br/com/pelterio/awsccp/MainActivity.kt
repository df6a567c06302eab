package br.com.pelterio.awsccp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import kotlin.random.Random

/**
 * A tela principal: o portão da licença, a configuração da instância e o painel do CCP com o
 * cabeçalho nativo.
 */
class MainActivity : Activity() {

    private val prefs by lazy { Prefs(this) }
    private val guarda by lazy { GuardaLicenca(this) }

    /** O servidor de licenças; a propriedade awsccp.licencas troca o endereço. */
    private val api by lazy { ApiLicencas(System.getProperty("awsccp.licencas") ?: ServidorLicencas.ENDERECO) }

    /** As senhas guardadas: uma entrada das preferências do app, cifrada com chave própria. */
    private val cofre by lazy {
        val sp = getSharedPreferences("aws-ccp", MODE_PRIVATE)
        Cofre({ sp.getString("cofre", null) }, { sp.edit().putString("cofre", it).apply() }, CifraKeystore(ALIAS_COFRE))
    }

    /**
     * A identidade do aparelho: a chave pública de um par EC criado uma vez no Android Keystore,
     * em DER X.509 e Base64 url-safe sem preenchimento.
     */
    private val meuAparelho: String by lazy {
        val loja = KeyStore.getInstance(CifraKeystore.PROVEDOR).apply { load(null) }
        val publica = loja.getCertificate(ALIAS_APARELHO)?.publicKey
            ?: KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, CifraKeystore.PROVEDOR).run {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS_APARELHO, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
                generateKeyPair().public
            }
        Base64.getUrlEncoder().withoutPadding().encodeToString(publica.encoded)
    }

    private val principal = Handler(Looper.getMainLooper())

    // O painel aberto, se houver.
    private var web: WebView? = null
    private var inst: Instancia? = null
    private lateinit var status: TextView
    private lateinit var vivaVoz: TextView
    private lateinit var esquecer: TextView

    // Reconexão: falhas seguidas, a recarga agendada e quando a página foi pedida.
    private var falhas = 0
    private var recarga: Runnable? = null
    private var carregadaEm = 0L
    private val vigia = object : Runnable {
        override fun run() {
            // Só na nossa página: numa página de login, espera o tempo que o usuário levar.
            val nossa = Origem.ehNossa(Ccp.urlAtual)
            if (nossa && SystemClock.elapsedRealtime() - maxOf(Central.ultimoPulso, carregadaEm) > MINUTO) reconectar()
            principal.postDelayed(this, VIGIA_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notificacoes.criarCanais(this)
        val agora = System.currentTimeMillis()
        seguir(Porteiro.abrir(guarda.token, ServidorLicencas.assinatura, meuAparelho, agora, guarda.verAgora(agora)))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (web != null) atenderPedido()
    }

    override fun onDestroy() {
        fecharPainel()
        super.onDestroy()
    }

    private fun seguir(a: Abertura) {
        when (a) {
            is Abertura.PedirChave -> {
                if (a.apagar) guarda.apagar()
                telaChave(a.aviso)
            }
            is Abertura.Liberar -> {
                if (a.renovar) renovar()
                painel()
            }
        }
    }

    /** Roda [trabalho] fora da thread principal e entrega o resultado a [depois] nela. */
    private fun <T> fora(trabalho: () -> T, depois: (T) -> Unit) {
        Thread {
            val r = trabalho()
            runOnUiThread { if (!isDestroyed) depois(r) }
        }.start()
    }

    private fun telaChave(aviso: String?, digitado: String = "") {
        fecharPainel()
        val campo = campo("Chave de ativação", digitado)
        val ativar = botao("Ativar", Cor.LARANJA)
        ativar.setOnClickListener {
            val texto = campo.text.toString()
            val chave = ChaveAtivacao.ler(texto) ?: return@setOnClickListener telaChave(Porteiro.AVISO_DIGITACAO, texto)
            ativar.isEnabled = false
            fora({
                val r = api.ativar(Porteiro.pedido(chave, meuAparelho, Build.MODEL))
                val p = Porteiro.aposAtivar(r, ServidorLicencas.assinatura, meuAparelho, System.currentTimeMillis())
                p.guardar?.let { guarda.guardar(it, chave, p.servidor ?: 0L) }
                p.abertura
            }, ::seguir)
        }
        setContentView(
            coluna(
                texto(getString(R.string.app_name), 24f, negrito = true),
                texto("Digite a chave de ativação da sua licença.", cor = Cor.TEXTO_FRACO),
                aviso?.let { texto(it, cor = Cor.LARANJA) },
                campo,
                ativar,
            ),
        )
    }

    /** Renova a licença em segundo plano com a chave guardada. */
    internal fun renovar() = fora({
        val chave = guarda.chave() ?: return@fora null
        val r = api.renovar(Porteiro.pedido(chave, meuAparelho, Build.MODEL))
        val p = Porteiro.aposRenovar(r, ServidorLicencas.assinatura, meuAparelho, System.currentTimeMillis())
            ?: return@fora null
        val token = p.guardar
        if (token == null) return@fora p.abertura
        guarda.guardar(token, null, p.servidor ?: 0L)
        null
    }) { it?.let(::seguir) }

    internal fun painel() {
        val i = prefs.instancia
        if (i == null) telaInstancia() else abrirPainel(i)
    }

    private fun telaInstancia() {
        fecharPainel()
        val aviso = texto("", cor = Cor.LARANJA)
        val instancia = campo("Instância (alias ou endereço https)", prefs.instancia?.host ?: "")
        val regiao = campo("Região (ex.: us-east-1)", prefs.regioes.de(instancia.text.toString()) ?: prefs.regiao)
        instancia.setOnFocusChangeListener { _, foco ->
            if (!foco) regiao.setText(prefs.regioes.de(instancia.text.toString()) ?: prefs.regiao)
        }
        val sso = RadioButton(this).apply { text = "SSO"; setTextColor(Cor.TEXTO) }
        val senha = RadioButton(this).apply { text = "Usuário e senha"; setTextColor(Cor.TEXTO) }
        val modo = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            addView(sso)
            addView(senha)
        }
        val link = campo("Link do SSO", prefs.linkSso)
        modo.setOnCheckedChangeListener { _, _ -> link.visibility = if (sso.isChecked) View.VISIBLE else View.GONE }
        (if (prefs.modo == Modo.SENHA) senha else sso).isChecked = true
        val entrar = botao("Entrar", Cor.LARANJA)
        entrar.setOnClickListener {
            val i = Instancia.de(instancia.text.toString())
            val r = regiao.text.toString().trim()
            when {
                i == null -> aviso.text = "Instância inválida: digite o alias ou o endereço https da instância."
                !Instancia.regiaoValida(r) -> aviso.text = "Região inválida: use o formato us-east-1."
                else -> {
                    prefs.instancia = i
                    prefs.regiao = r
                    prefs.modo = if (senha.isChecked) Modo.SENHA else Modo.SSO
                    prefs.linkSso = link.text.toString().trim().ifEmpty { Prefs.LINK_SSO_PADRAO }
                    prefs.regioes = prefs.regioes.lembrar(i, r)
                    abrirPainel(i)
                }
            }
        }
        setContentView(
            coluna(
                texto("Instância do Amazon Connect", 22f, negrito = true),
                aviso,
                instancia,
                regiao,
                texto("Entrar com", cor = Cor.TEXTO_FRACO),
                modo,
                link,
                entrar,
            ),
        )
    }

    /** A entrada do painel: o WebView do CCP, com o cabeçalho nativo em cima. */
    internal fun abrirPainel(i: Instancia) {
        fecharPainel()
        inst = i
        val wv = Ccp.criarWebView(this)
        web = wv
        Ccp.view = wv
        Ccp.configurar(wv, i)
        LoginAwsCanal.instalar(wv, { cofre.de(i.host) }, ::aoEnviar)
        wv.webViewClient = Cliente(i)
        wv.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(pedido: PermissionRequest) {
                val origem = pedido.origin
                val nossa = origem.scheme == "https" && (origem.host == i.host || origem.host == OrigemApp.HOST)
                val liberadas = Permissoes.liberar(
                    pedido.resources, nossa,
                    temPermissao(Manifest.permission.RECORD_AUDIO), temPermissao(Manifest.permission.CAMERA),
                )
                if (liberadas.isEmpty()) pedido.deny() else pedido.grant(liberadas.toTypedArray())
            }
        }
        startForegroundService(Intent(this, ChamadaService::class.java))
        if (prefs.primeiraVez("permissoes")) {
            val pedir = listOfNotNull(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
            )
            requestPermissions(pedir.toTypedArray(), 1)
        }
        Central.ouvinte = ::aoEvento
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(cabecalho(i))
            addView(wv, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        atualizarCabecalho()
        carregar()
        principal.postDelayed(vigia, VIGIA_MS)
        atenderPedido()
    }

    private fun temPermissao(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun fecharPainel() {
        val wv = web ?: return
        principal.removeCallbacks(vigia)
        recarga?.let(principal::removeCallbacks)
        recarga = null
        if (Ccp.view === wv) Ccp.view = null
        Central.ouvinte = null
        stopService(Intent(this, ChamadaService::class.java))
        wv.destroy()
        web = null
        inst = null
    }

    private inner class Cliente(private val i: Instancia) : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, pedido: WebResourceRequest) =
            Origem.servir(this@MainActivity, pedido) ?: Ccp.interceptarWorker(this@MainActivity, pedido, i)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            Ccp.urlAtual = url
            // Login feito: a instância abriu a página do atendente; volta para a nossa.
            if (i.paginaDoAtendente(url)) carregar()
        }

        override fun onReceivedError(view: WebView, pedido: WebResourceRequest, erro: WebResourceError) {
            if (pedido.isForMainFrame) reconectar()
        }
    }

    private fun carregar() {
        val i = inst ?: return
        carregadaEm = SystemClock.elapsedRealtime()
        web?.loadUrl(Origem.pagina(i, prefs.regiao))
    }

    /** Agenda uma nova carga da página depois de [Espera.proxima]; uma de cada vez. */
    private fun reconectar() {
        if (recarga != null) return
        val r = Runnable {
            recarga = null
            carregar()
        }
        recarga = r
        principal.postDelayed(r, Espera.proxima(falhas++, Random.nextDouble()))
    }

    private fun aoEvento(e: Evento) {
        when (e.tipo) {
            Evento.Tipo.PRONTO -> falhas = 0
            Evento.Tipo.LOGIN_EXPIRADO -> inst?.let { web?.loadUrl(if (prefs.modo == Modo.SSO) prefs.linkSso else it.ccp) }
            else -> Unit
        }
        atualizarCabecalho()
    }

    /** A senha enviada na página de login: oferece guardá-la no cofre. */
    internal fun aoEnviar(c: Credencial) {
        val i = inst ?: return
        if (!LoginAws.oferecerGuardar(prefs.modo, c, cofre.de(i.host), prefs.recusouGuardar(i))) return
        AlertDialog.Builder(this)
            .setMessage("Guardar a senha de ${c.usuario} neste aparelho?")
            .setPositiveButton("Guardar") { _, _ ->
                cofre.guardar(i, c)
                atualizarCabecalho()
            }
            .setNegativeButton("Agora não") { _, _ -> prefs.marcarRecusa(i) }
            .show()
    }

    private fun cabecalho(i: Instancia): View {
        status = texto("", 14f, Cor.TEXTO_FRACO)
        vivaVoz = botao("Viva-voz", Cor.FUNDO).apply {
            setOnClickListener {
                Audio.definirVivaVoz(this@MainActivity, !Audio.vivaVoz)
                atualizarCabecalho()
            }
        }
        esquecer = botao("Esquecer senha", Cor.FUNDO).apply {
            setOnClickListener {
                cofre.esquecer(i)
                prefs.limparRecusas()
                atualizarCabecalho()
            }
        }
        val offline = botao("Ficar offline", Cor.FUNDO).apply { setOnClickListener { Ccp.ficarOffline() } }
        val trocar = botao("Trocar instância", Cor.FUNDO).apply { setOnClickListener { telaInstancia() } }
        val titulo = LinearLayout(this).apply {
            addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.ic_titulo) })
            addView(texto(i.alias, 18f, negrito = true).apply { setPadding(dp(8), 0, dp(8), 0) })
            addView(status)
        }
        val controles = LinearLayout(this).apply {
            for (b in listOf(vivaVoz, offline, trocar, esquecer)) {
                addView(b, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) })
            }
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Cor.CARTAO)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            addView(titulo)
            addView(HorizontalScrollView(this@MainActivity).apply { addView(controles) })
        }
    }

    private fun atualizarCabecalho() {
        if (web == null) return
        status.text = "Status: ${Central.estadoAgente ?: "conectando…"}"
        vivaVoz.visibility = if (Audio.emLigacao) View.VISIBLE else View.GONE
        vivaVoz.text = if (Audio.vivaVoz) "Viva-voz ligado" else "Viva-voz"
        vivaVoz.setTextColor(if (Audio.vivaVoz) Cor.LARANJA else Cor.TEXTO)
        esquecer.visibility = if (cofre.temAlguma()) View.VISIBLE else View.GONE
    }

    /** Atender pela notificação: a ação [ATENDER] traz o contato. */
    private fun atenderPedido() {
        val contato = intent?.takeIf { it.action == ATENDER }?.getStringExtra("contato") ?: return
        intent.action = null
        Central.atender(this, contato, abrirTela = false)
    }

    companion object {
        const val ATENDER = "br.com.pelterio.awsccp.ATENDER"
        const val ALIAS_COFRE = "aws-ccp-cofre"
        private const val ALIAS_APARELHO = "aws-ccp-aparelho"
        private const val MINUTO = 60_000L
        private const val VIGIA_MS = 15_000L
    }
}
