package br.com.pelterio.awsccp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

/**
 * Recebe os eventos da ponte do CCP e decide o que fazer no app nativo: tocar,
 * notificar, ajustar o áudio. A tela assina [ouvinte].
 */
object Central {

    private const val TAG = "AwsCcp"

    private val principal = Handler(Looper.getMainLooper())

    val campainha = Campainha()

    /** Quem está na tela. Recebe os eventos na thread principal. */
    var ouvinte: ((Evento) -> Unit)? = null

    /** Último evento do CCP (ms desde o boot). */
    var ultimoPulso = 0L
        private set

    /** Atendimento em curso. */
    var emAtendimento: Evento? = null
        private set

    /** Último estado conhecido do agente. */
    var estadoAgente: String? = null
        private set

    fun receber(ctx: Context, e: Evento) {
        // Events from other threads are reposted, so every field here changes only on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            principal.post { receber(ctx, e) }
            return
        }
        // Updated for every event, even those that change nothing else.
        ultimoPulso = SystemClock.elapsedRealtime()

        // A campainha decide antes de qualquer outra coisa.
        when (val acao = campainha.receber(e)) {
            is Campainha.Acao.Tocar -> tocar(ctx, acao.evento)
            Campainha.Acao.Parar -> pararDeTocar(ctx)
            Campainha.Acao.Nada -> Unit
        }

        when (e.tipo) {
            Evento.Tipo.AGENTE -> {
                estadoAgente = e.estado
                Notificacoes.atualizarFixa(ctx, estadoAgente)
            }
            Evento.Tipo.ATENDIDO -> {
                emAtendimento = e
                // Call audio mode is switched on only for voice contacts.
                if (e.canal == Canal.VOZ) Audio.emLigacao(ctx, true)
            }
            Evento.Tipo.ENCERRADO, Evento.Tipo.PERDIDO -> {
                // With nothing in attendance and an event without a contact, both sides are null,
                // so audio is still switched off.
                if (emAtendimento?.contato == e.contato) {
                    emAtendimento = null
                    Audio.emLigacao(ctx, false)
                }
            }
            Evento.Tipo.ERRO -> Log.w(TAG, "CCP: ${e.detalhe}")
            else -> Unit
        }
        // The listener runs last, so it already sees the updated emAtendimento and estadoAgente.
        ouvinte?.invoke(e)
    }

    private fun tocar(ctx: Context, e: Evento) {
        Toque.iniciar(ctx)
        ChamadaService.ajustarTrava(ctx)
        Notificacoes.chamada(ctx, e)
    }

    private fun pararDeTocar(ctx: Context) {
        Toque.parar()
        ChamadaService.ajustarTrava(ctx)
        Notificacoes.cancelarChamada(ctx)
        // Also closes the incoming-call screen.
        ChamadaActivity.fechar()
    }

    /** Atende o contato e, se pedido, abre a tela principal. */
    fun atender(ctx: Context, contato: String, abrirTela: Boolean) {
        // Qualquer toque restante para junto com o atendimento.
        if (campainha.calar() == Campainha.Acao.Parar) pararDeTocar(ctx)
        // Without a WebView the user is told to open the app; true does not confirm the contact
        // was answered.
        if (!Ccp.atender(contato))
            Toast.makeText(ctx, "Abra o ${ctx.getString(R.string.app_name)} para atender", Toast.LENGTH_LONG).show()

        if (!abrirTela) return
        ctx.startActivity(
            Intent(ctx, MainActivity::class.java)
                // Uma Activity já no topo recebe onNewIntent() em vez de outra instância.
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("atendimento", true))
    }

    fun recusar(ctx: Context, contato: String) {
        // Ringing stops locally even when no WebView receives the refusal.
        if (campainha.calar() == Campainha.Acao.Parar) pararDeTocar(ctx)
        Ccp.recusar(contato)
    }
}
