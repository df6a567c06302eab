package br.com.pelterio.awsccp

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.util.Log

/**
 * Áudio do AWS CCP: modo comunicação durante a ligação, rota entre fone e viva-voz e sensor
 * de proximidade.
 */
object Audio {

    /** Viva-voz ligado durante a ligação. Começa desligado. */
    var vivaVoz = false
        private set

    /** Se há uma ligação em andamento. */
    var emLigacao = false
        private set

    private val principal = Handler(Looper.getMainLooper())

    private fun gerente(ctx: Context) = ctx.getSystemService(AudioManager::class.java)

    /** A ligação ligou ou desligou; ajusta modo, rota, proximidade e trava. */
    fun emLigacao(ctx: Context, ligado: Boolean) {
        val app = ctx.applicationContext
        emLigacao = ligado
        // Reset on both start and end, so every new call begins on the earpiece.
        vivaVoz = false // sempre começa no fone
        val audio = gerente(app)
        audio.mode = if (ligado) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        // Drops pending reapplies from an earlier call; this handler posts nothing else.
        principal.removeCallbacksAndMessages(null)
        if (ligado) {
            aplicarRota(app)
            // Reaplica a rota algumas vezes depois de conectar e registra a rota vigente.
            for (atraso in longArrayOf(700L, 2_000L, 5_000L)) {
                principal.postDelayed({
                    // Skips the reapply if the call ended before the delay ran.
                    if (emLigacao) {
                        aplicarRota(app)
                        Log.d("AwsCcp", "audio: rota=${rotaAtual(app)} ${atraso}ms após conectar")
                    }
                }, atraso)
            }
        } else {
            limparRota(app)
        }
        // Must run after emLigacao and vivaVoz are updated, since it reads both.
        sensorDeProximidade(app)
        ChamadaService.ajustarTrava(app)
    }

    /** Alterna na mão o fone ↔ viva-voz, durante o atendimento. */
    fun definirVivaVoz(ctx: Context, ligado: Boolean) {
        val app = ctx.applicationContext
        vivaVoz = ligado
        // A manual toggle changes only the route; the delayed reapplies read vivaVoz and keep the
        // new choice.
        aplicarRota(app)
        sensorDeProximidade(app)
    }

    /** A rota que o sistema está usando neste instante, para o diagnóstico. */
    fun rotaAtual(ctx: Context): String {
        val audio = gerente(ctx.applicationContext)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (audio.communicationDevice?.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "fone de ouvido"
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "viva-voz"
                null -> "nenhuma"
                else -> "outro (${audio.communicationDevice?.type})"
            }
        } else if (audio.isSpeakerphoneOn) {
            "viva-voz"
        } else {
            "fone de ouvido"
        }
    }

    /** Escolhe o alto-falante com viva-voz, senão o fone do aparelho. */
    private fun aplicarRota(ctx: Context) {
        val audio = gerente(ctx)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val tipo = if (vivaVoz) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            // If the wanted device is not available, the current route is left unchanged.
            val dispositivo = audio.availableCommunicationDevices.firstOrNull { it.type == tipo }
            if (dispositivo != null) audio.setCommunicationDevice(dispositivo)
        } else {
            @Suppress("DEPRECATION") audio.isSpeakerphoneOn = vivaVoz
        }
    }

    /** Sem seleção explícita: volta ao padrão do sistema. */
    private fun limparRota(ctx: Context) {
        val audio = gerente(ctx)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION") audio.isSpeakerphoneOn = false
        }
    }

    /** Trava de proximidade: apaga a tela com o aparelho junto ao ouvido. */
    private var proximidade: WakeLock? = null

    private fun sensorDeProximidade(ctx: Context) {
        val poder = ctx.getSystemService(PowerManager::class.java)
        // The lock is only wanted on the earpiece during a call, and only where the level is
        // supported.
        val ativo = emLigacao && !vivaVoz && poder.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
        // Acquired only once; with reference counting off, a single release frees it.
        if (ativo && proximidade == null) {
            proximidade = poder.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "AwsCcp:orelha")
                .apply { setReferenceCounted(false) }
                // Teto de quatro horas.
                .also { it.acquire(4 * 60 * 60_000L) }
        } else if (!ativo) {
            // A release failure is ignored and the reference is dropped either way, so a later
            // call can take a new lock.
            runCatching { proximidade?.release() }
            proximidade = null
        }
    }

}
