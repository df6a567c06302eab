package br.com.pelterio.awsccp

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Toque e vibração de chamada: tocam até `parar` ou até o teto de LIMITE_MS. */
object Toque {
    /** Teto de duração do toque. */
    private const val LIMITE_MS = 60_000L

    private var player: MediaPlayer? = null
    private var vibrador: Vibrator? = null

    // Contexto da aplicação, usado para reajustar a trava ao parar.
    private var app: Context? = null
    /**
     * Main looper, so the automatic stop always runs on the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())
    private val pararSozinho = Runnable { parar() }

    /** Se está tocando agora. */
    var tocando = false
        private set

    fun iniciar(ctx: Context) {
        // Clears any earlier player, vibration and timer first, so repeated calls never stack
        // them.
        parar()
        app = ctx.applicationContext
        // Falls back to the default alarm sound when no ringtone is set.
        val som = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // If the sound cannot be set up, the new player is released and only vibration runs.
        val novo = MediaPlayer()
        player = try {
            novo.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                setDataSource(ctx, som)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) { novo.release(); null }

        vibrador = vibrador(ctx)
        // Waits 0 ms, vibrates 800 ms, pauses 600 ms. Repeat index 0 loops this until cancel.
        val padrao = longArrayOf(0, 800, 600)
        vibrador?.vibrate(VibrationEffect.createWaveform(padrao, 0))

        // Stops by itself after LIMITE_MS (60 s) if parar is never called.
        principal.postDelayed(pararSozinho, LIMITE_MS)
        tocando = true
    }

    fun parar() {
        principal.removeCallbacks(pararSozinho)
        // Errors from stop or release are ignored; the reference is cleared anyway.
        player?.runCatching { stop(); release() }
        player = null
        vibrador?.cancel()
        vibrador = null
        tocando = false
        // Reajusta a trava do serviço de chamada.
        app?.let { ChamadaService.ajustarTrava(it) }
    }

    private fun vibrador(ctx: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            // Before Android S the service is fetched directly; !! throws if it is absent.
            ctx.getSystemService(Vibrator::class.java)!!
        }
}
