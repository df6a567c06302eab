package br.com.pelterio.awsccp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Tela cheia do atendimento chegando; o manifesto a mostra por cima do bloqueio e acende a tela. */
class ChamadaActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contato = intent.getStringExtra("contato") ?: return finish()
        aberta = this
        val atender = botao("Atender", Cor.VERDE).apply {
            setOnClickListener {
                Central.atender(this@ChamadaActivity, contato, abrirTela = true)
                finish()
            }
        }
        val recusar = botao("Recusar", Cor.VERMELHO).apply {
            setOnClickListener {
                Central.recusar(this@ChamadaActivity, contato)
                finish()
            }
        }
        setContentView(
            coluna(
                texto("${intent.getStringExtra("canal")} chegando", 26f, negrito = true),
                intent.getStringExtra("quem")?.let { texto(it, 20f) },
                intent.getStringExtra("fila")?.let { texto("Fila: $it", cor = Cor.TEXTO_FRACO) },
                atender,
                recusar,
            ),
        )
    }

    override fun onDestroy() {
        if (aberta === this) aberta = null
        super.onDestroy()
    }

    companion object {
        /** A que está na tela, se houver. */
        private var aberta: ChamadaActivity? = null

        fun intent(ctx: Context, e: Evento): Intent =
            Intent(ctx, ChamadaActivity::class.java)
                .putExtra("contato", e.contato)
                .putExtra("canal", e.canal.nome)
                .putExtra("quem", e.quem)
                .putExtra("fila", e.fila)

        /** Fecha a tela de chamada, se houver uma aberta. */
        fun fechar() {
            aberta?.finish()
            aberta = null
        }
    }
}
