/*
 * Robolectric tests for the licence gate: MainActivity at launch and after a key is entered, and
 * the pieces it relies on, Licenca, Porteiro, ChaveAtivacao and CifraKeystore. Tokens are built
 * here as a base64url JSON payload, a dot and a SHA256withECDSA signature from a fresh P-256 pair,
 * checked by AssinaturaEcdsa over its public key, so tests choose plan, device, expiry and
 * version. Before each test the in-memory keystore is registered and awsccp.licencas points at
 * ServidorLicencasFalso, which refuses every POST; one test repoints it at a closed port to cause
 * a connection failure.
 */
package br.com.pelterio.awsccp

import android.app.NotificationManager
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreFalso
import stubs.ServidorLicencasFalso

@RunWith(RobolectricTestRunner::class)
class PortaoTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh pair per test instance; its tokens verify against assinatura but not
     * ServidorLicencas.assinatura.
     */
    private val par = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val assinatura = AssinaturaEcdsa(par.public.encoded)

    @Before
    fun antes() {
        AndroidKeyStoreFalso.registrar()
        // Reset every time because a test below replaces the address with a closed port; servidor
        // itself starts only once.
        System.setProperty("awsccp.licencas", servidor)
    }

    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun ativar(a: MainActivity, chave: String) {
        campos(a).single().setText(chave)
        botao(a, "Ativar").performClick()
    }

    /**
     * Defaults give a monthly token for device A issued at T and valid 30 days; ate = null omits
     * the field, v sets the format version.
     */
    private fun token(plano: String = "MENSAL", aparelho: String = "A", ate: Long? = T + 30 * DIA, v: Int = 1): String {
        val dados = JSONObject().put("v", v).put("plano", plano).put("aparelho", aparelho).put("emitida", T)
            .apply { if (ate != null) put("ate", ate) }.toString().toByteArray()
        // The signature covers the exact payload bytes; both parts are base64url without padding,
        // joined by a dot.
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(par.private); update(dados); sign() }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return b64.encodeToString(dados) + "." + b64.encodeToString(sig)
    }

    @Test
    fun aberturaComLicencaInvalidaApagaEPedeChave() {
        // Garbage in the token slot must show AVISO_INVALIDA and be erased; the launch also
        // creates the call notification channel.
        app.getSharedPreferences(GuardaLicenca.ARQUIVO, 0).edit().putString("token", "lixo").commit()
        val a = abrir()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notificacoes.CANAL_CHAMADA))
        assertTrue(Porteiro.AVISO_INVALIDA in textos(a))
        assertNull(GuardaLicenca(app).token)
    }

    @Test
    fun ativarMostraErroDeDigitacaoRecusaDoServidorESemConexao() {
        val a = abrir()
        // A short key fails locally with AVISO_DIGITACAO; a well-formed one reaches the server, so
        // its refusal text is awaited and nothing is stored.
        ativar(a, "1A-ABCD")
        assertTrue(Porteiro.AVISO_DIGITACAO in textos(a))
        ativar(a, "1a-abcd-efgh-ijkl-mnop")
        esperar { ServidorLicencasFalso.RECUSA in textos(a) }
        assertNull(GuardaLicenca(app).token)

        // Binding port 0 and closing the socket gives a port with nothing listening.
        val fechada = ServerSocket(0).use { it.localPort }
        System.setProperty("awsccp.licencas", "http://localhost:$fechada")
        val b = abrir()
        ativar(b, "ABCD EFGH IJKL MNOP")
        esperar { Porteiro.AVISO_SEM_CONEXAO in textos(b) }
    }

    @Test
    fun renovacaoRecusadaApagaAChaveEPedeOutra() {
        val a = abrir()
        // A stored VV key makes renovar call the server; the refusal erases key and token.
        GuardaLicenca(app).guardar("t", ChaveAtivacao.ler("VV12345678ABCDEFGH"), T)
        a.renovar()
        esperar { Porteiro.AVISO_CANCELADA in textos(a) }
        assertNull(GuardaLicenca(app).chave())
        assertNull(GuardaLicenca(app).token)
    }

    @Test
    fun licencaConfereAssinaturaVersaoAparelhoRelogioEPrazo() {
        val l = Licenca.ler(token(), assinatura)!!
        // The third argument works as a last-seen time: at T+DIA against T+2*DIA the clock counts
        // as set back.
        assertEquals(Licenca.Estado.Ativa(T + 30 * DIA, false), l.estado(T + 1, "A", 0))
        assertEquals(Licenca.Estado.Ativa(T + 30 * DIA, true), l.estado(T + DIA, "A", 0))
        // Device B is refused before any clock check, even a day before issue.
        assertEquals(Licenca.Estado.OutroAparelho, l.estado(T - DIA, "B", 0))
        assertEquals(Licenca.Estado.RelogioAtrasado, l.estado(T - 6 * 60_000, "A", 0))
        assertEquals(Licenca.Estado.RelogioAtrasado, l.estado(T + DIA, "A", T + 2 * DIA))
        // Exactly at ate the licence is already Vencida.
        assertEquals(Licenca.Estado.Vencida, l.estado(T + 30 * DIA, "A", 0))
        assertEquals(Licenca.Estado.Ativa(null, true), Licenca.ler(token("VITALICIA", ate = null), assinatura)!!.estado(T + 999 * DIA, "A", 0))
        // VITALICIA with an ate is rejected, as are version 2, a signature from another key and an
        // extra dot part.
        assertNull(Licenca.ler(token("VITALICIA"), assinatura))
        assertNull(Licenca.ler(token(v = 2), assinatura))
        assertNull(Licenca.ler(token(), ServidorLicencas.assinatura))
        assertNull(Licenca.ler(token() + ".x", assinatura))
    }

    @Test
    fun porteiroDecideAberturaELeAsRespostas() {
        // The second field is true here for the invalid and expired tokens, the cases the first
        // test shows erased.
        assertEquals(Abertura.PedirChave(null, false), Porteiro.abrir(null, assinatura, "A", T, 0))
        assertEquals(Abertura.PedirChave(Porteiro.AVISO_INVALIDA, true), Porteiro.abrir("x.y", assinatura, "A", T, 0))
        assertEquals(Abertura.PedirChave(Porteiro.AVISO_VENCIDA, true), Porteiro.abrir(token(), assinatura, "A", T + 31 * DIA, 0))
        assertEquals(Abertura.PedirChave(Porteiro.AVISO_RELOGIO, false), Porteiro.abrir(token(), assinatura, "A", T, T + DIA))

        // 200 with licenca is Emitida, 403 Recusada, 429 Falhou with the server text; 200 without
        // licenca or no response at all (-1, null) becomes AVISO_SEM_CONEXAO.
        assertEquals(RespostaApi.Emitida("t"), Porteiro.ler(200, """{"licenca":"t"}"""))
        assertEquals(RespostaApi.Recusada("e"), Porteiro.ler(403, """{"erro":"e"}"""))
        assertEquals(RespostaApi.Falhou("m"), Porteiro.ler(429, """{"erro":"m"}"""))
        assertEquals(RespostaApi.Falhou(Porteiro.AVISO_SEM_CONEXAO), Porteiro.ler(200, """{"erro":"e"}"""))
        assertEquals(RespostaApi.Falhou(Porteiro.AVISO_SEM_CONEXAO), Porteiro.ler(-1, null))

        val t = token()
        // A token for this device liberates and keeps its issue time; for device B it is dropped
        // with AVISO_INVALIDA.
        assertEquals(Passo(t, Abertura.Liberar(false), T), Porteiro.aposAtivar(RespostaApi.Emitida(t), assinatura, "A", T))
        assertEquals(Passo(null, Abertura.PedirChave(Porteiro.AVISO_INVALIDA, false)),
            Porteiro.aposAtivar(RespostaApi.Emitida(t), assinatura, "B", T))
        assertEquals(Passo(null, Abertura.PedirChave("e", false)), Porteiro.aposAtivar(RespostaApi.Recusada("e"), assinatura, "A", T))
        assertNull(Porteiro.aposRenovar(RespostaApi.Falhou("m"), assinatura, "A", T))
        assertEquals(Passo(null, Abertura.PedirChave(Porteiro.AVISO_CANCELADA, true)),
            Porteiro.aposRenovar(RespostaApi.Recusada("e"), assinatura, "A", T))
        // The request carries the key upper-cased and without separators.
        assertEquals("1AABCDEFGHIJKLMNOP", JSONObject(Porteiro.pedido(ChaveAtivacao.ler("1a-abcd-efgh-ijkl-mnop")!!, "P", "M")).getString("chave"))
    }

    @Test
    fun chaveAtivacaoPedePrefixoDoPlanoE16LetrasOuDigitos() {
        // Spaces and hyphens are dropped and letters upper-cased; 16 characters may take a
        // two-character prefix, so 15 or 17 characters, or a symbol, fail.
        assertEquals("VVABCDEFGH12345678", ChaveAtivacao.ler(" vv-abcd efgh-1234-5678 ")?.texto)
        assertEquals("ABCDEFGH12345678", ChaveAtivacao.ler("abcd-efgh-1234-5678")?.texto)
        assertEquals("1AABCDEFGH123456", ChaveAtivacao.ler("1AABCDEFGH123456")?.texto)
        for (errada in listOf("ABCDEFGH1234567", "ABCDEFGH123456789", "ABCDEFGH1234567!", "VVABCDEFGH1234567", "")) {
            assertNull(errada, ChaveAtivacao.ler(errada))
        }
    }

    @Test
    fun cifraKeystoreDecifraSoOQueCifrou() {
        val cifra = CifraKeystore("teste")
        val dados = "segredo".toByteArray()
        val cifrado = cifra.cifrar(dados)
        assertArrayEquals(dados, cifra.decifrar(cifrado))
        assertArrayEquals(dados, CifraKeystore("teste").decifrar(cifrado))
        // Two encryptions of the same data differ; another alias, a changed byte 20 or four bytes
        // of input must throw.
        assertTrue(!cifrado.contentEquals(cifra.cifrar(dados)))
        assertThrows(Exception::class.java) { CifraKeystore("outra").decifrar(cifrado) }
        assertThrows(Exception::class.java) { cifra.decifrar(cifrado.copyOf().also { it[20] = (it[20] + 1).toByte() }) }
        assertThrows(Exception::class.java) { cifra.decifrar(ByteArray(4)) }
    }

    companion object {
        const val T = 1_800_000_000_000L
        /**
         * DIA is 24 × 60 × 60 × 1000 ms.
         */
        const val DIA = 86_400_000L
        /**
         * Lazy, so the fake server starts on first use and is shared by every test in the JVM.
         */
        val servidor by lazy { ServidorLicencasFalso.iniciar() }
    }
}
