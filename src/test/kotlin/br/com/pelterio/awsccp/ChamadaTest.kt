package br.com.pelterio.awsccp

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.AndroidKeyStoreFalso

@RunWith(RobolectricTestRunner::class)
class ChamadaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val inst = Instancia.de("minha")!!
    private val ponte = Ponte(app)

    @Before
    fun antes() {
        AndroidKeyStoreFalso.registrar()
        Central.campainha.calar()
        Toque.parar()
        Audio.emLigacao(app, false)
        Ccp.urlAtual = Origem.pagina(inst, "us-east-1")
    }

    private fun evento(json: String) {
        ponte.evento(json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun chegando(contato: String) =
        evento("""{"tipo":"chegando","contato":"$contato","canal":"voice","quem":"+5511","fila":"Vendas"}""")

    private fun acao(extra: String) =
        shadowOf(nm.activeNotifications.first { it.id == Notificacoes.ID_CHAMADA }.notification.extras
            .getParcelable(extra, PendingIntent::class.java)).savedIntent

    private fun trava() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    @Test
    fun chegandoTocaNotificaETravaAteOContatoSerPerdido() {
        val servico = Robolectric.buildService(ChamadaService::class.java).create()
        evento("""{"tipo":"agente","estado":"Available"}""")
        val fixa = nm.activeNotifications.first { it.id == Notificacoes.ID_FIXA }.notification
        assertEquals("Status: Available", fixa.extras.getString(Notification.EXTRA_TEXT))

        chegando("c1")
        assertTrue(Toque.tocando)
        assertTrue(trava())
        val n = nm.activeNotifications.first { it.id == Notificacoes.ID_CHAMADA }.notification
        val tela = Robolectric.buildActivity(ChamadaActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup().get()
        assertTrue(textos(tela).containsAll(listOf("Ligação chegando", "+5511", "Fila: Vendas")))

        evento("""{"tipo":"perdido","contato":"c1"}""")
        assertFalse(Toque.tocando)
        assertFalse(trava())
        assertTrue(nm.activeNotifications.none { it.id == Notificacoes.ID_CHAMADA })
        assertTrue(tela.isFinishing)

        Ccp.urlAtual = "https://outra.example/app/ccp.html"
        chegando("c2")
        assertFalse(Toque.tocando)
        servico.destroy()
        assertFalse(ChamadaService.ativo)
    }

    @Test
    fun atenderERecusarPelaTelaEPelaNotificacao() {
        val principal = Robolectric.buildActivity(MainActivity::class.java).setup()
        principal.get().abrirPainel(inst)
        val wv = shadowOf(Ccp.view)

        chegando("c1")
        val tela = Robolectric.buildActivity(ChamadaActivity::class.java, ChamadaActivity.intent(app, Evento.de("""{"tipo":"chegando","contato":"c1"}""")!!))
            .setup().get()
        botao(tela, "Atender").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.ccpApp && ccpApp.atender(\"c1\")", wv.lastEvaluatedJavascript)
        assertFalse(Toque.tocando)
        assertTrue(tela.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        chegando("c2")
        AcaoReceiver().onReceive(app, acao(Notification.EXTRA_DECLINE_INTENT))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.ccpApp && ccpApp.recusar(\"c2\")", wv.lastEvaluatedJavascript)
        assertFalse(Toque.tocando)

        chegando("c3")
        principal.newIntent(acao(Notification.EXTRA_ANSWER_INTENT))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.ccpApp && ccpApp.atender(\"c3\")", wv.lastEvaluatedJavascript)
        assertFalse(Toque.tocando)
    }

    @Test
    fun ligacaoDeVozPoeOAudioEmComunicacaoAteEncerrar() {
        val audio = app.getSystemService(AudioManager::class.java)
        Central.receber(app, Evento.de("""{"tipo":"atendido","contato":"c1","canal":"chat"}""")!!)
        assertFalse(Audio.emLigacao)
        Central.receber(app, Evento.de("""{"tipo":"atendido","contato":"c1","canal":"voice"}""")!!)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(trava())
        Audio.definirVivaVoz(app, !Audio.vivaVoz)
        assertTrue(Audio.vivaVoz)
        Central.receber(app, Evento.de("""{"tipo":"encerrado","contato":"outro"}""")!!)
        assertTrue(Audio.emLigacao)
        Central.receber(app, Evento.de("""{"tipo":"encerrado","contato":"c1"}""")!!)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(trava())
    }

    @Test
    fun campainhaSoTocaParaQuemChegaECalaComOFimDoMesmoContato() {
        val c = Campainha()
        fun e(tipo: String, contato: String? = "c1", iniciacao: String? = null) =
            Evento(Evento.Tipo.valueOf(tipo), contato, Canal.VOZ, null, null, null, null, iniciacao)
        assertTrue(c.receber(e("CHEGANDO")) is Campainha.Acao.Tocar)
        assertEquals(Campainha.Acao.Nada, c.receber(e("CHEGANDO")))
        assertEquals(Campainha.Acao.Nada, c.receber(e("ENCERRADO", "c2")))
        assertEquals(Campainha.Acao.Nada, c.receber(e("ATENDIDO", null)))
        assertEquals(Campainha.Acao.Parar, c.receber(e("ATENDIDO")))
        assertEquals(Campainha.Acao.Nada, c.calar())
        assertEquals(Campainha.Acao.Nada, c.receber(e("CHEGANDO", "c3", "OUTBOUND")))
        assertTrue(c.receber(e("CHEGANDO", "c4")) is Campainha.Acao.Tocar)
        assertEquals(Campainha.Acao.Parar, c.receber(e("LOGIN_EXPIRADO", null)))
    }

    @Test
    fun eventoECanalLeemSoOQueConhecem() {
        assertNull(Evento.de("""{"tipo":"chegando"}"""))
        assertNull(Evento.de("""{"tipo":"outro","contato":"c1"}"""))
        assertNull(Evento.de("não é json"))
        val e = Evento.de("""{"tipo":"chegando","contato":"  c1  ","quem":"   ","fila":null,"detalhe":"${"x".repeat(200)}","extra":1}""")!!
        assertEquals("c1", e.contato)
        assertNull(e.quem)
        assertNull(e.fila)
        assertEquals(Evento.LIMITE, e.detalhe?.length)
        assertEquals(Canal.WHATSAPP, Canal.de("chat", "connect:WhatsApp"))
        assertEquals(Canal.VOZ, Canal.de("QUEUE_CALLBACK", null))
        assertEquals(Canal.EMAIL, Canal.de("email", null))
        assertEquals(Canal.OUTRO, Canal.de(null, null))
    }
}
