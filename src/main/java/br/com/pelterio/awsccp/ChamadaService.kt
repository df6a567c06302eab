package br.com.pelterio.awsccp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

/**
 * Serviço em primeiro plano enquanto o painel está aberto: mantém o app vivo para receber
 * atendimentos, com a notificação fixa, e segura a trava parcial enquanto toca ou há ligação.
 */
class ChamadaService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ativo = true
        startForeground(Notificacoes.ID_FIXA, Notificacoes.fixa(this, Central.estadoAgente))
        ajustarTrava(this)
    }

    override fun onDestroy() {
        ativo = false
        soltar()
        super.onDestroy()
    }

    companion object {
        /** Se o serviço está rodando. */
        @Volatile
        var ativo = false
            private set

        private var trava: PowerManager.WakeLock? = null

        /** Segura a trava parcial exatamente enquanto [Energia.manterAcordado]; solta no resto. */
        fun ajustarTrava(ctx: Context) {
            if (!Energia.manterAcordado(Toque.tocando, Audio.emLigacao)) return soltar()
            if (trava != null) return
            trava = ctx.applicationContext.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AwsCcp:chamada")
                .apply { setReferenceCounted(false) }
                // Teto de quatro horas, como a trava de proximidade.
                .also { it.acquire(4 * 60 * 60_000L) }
        }

        private fun soltar() {
            runCatching { trava?.release() }
            trava = null
        }
    }
}
