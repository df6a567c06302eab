package br.com.pelterio.awsccp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Construtor único das notificações do app.
 *
 * Dois canais:
 *  - [CANAL_FIXO]: aviso permanente (IMPORTANCE_LOW) enquanto o app está
 *    conectado para receber atendimentos.
 *  - [CANAL_CHAMADA]: toda chamada/chat/WhatsApp, com tela cheia e
 *    ações Atender/Recusar. ALTA importância, sem som nem vibração
 *    próprios do canal.
 */
object Notificacoes {
    const val CANAL_FIXO = "conectado"
    /**
     * Android keeps a channel's importance, sound and vibration from its first creation, so
     * changing them below only takes effect under a new channel id.
     */
    const val CANAL_CHAMADA = "chamada_v1"
    const val ID_FIXA = 1
    const val ID_CHAMADA = 2

    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Creating a channel whose id already exists only updates its name and description, so
     * repeated calls keep the user's own settings for it.
     */
    fun criarCanais(ctx: Context) {
        nm(ctx).apply {
            createNotificationChannel(
                NotificationChannel(
                    CANAL_FIXO,
                    "Conexão com o Amazon Connect",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Aviso fixo enquanto o app está conectado para receber atendimentos"
                    setShowBadge(false)
                },
            )
            createNotificationChannel(
                NotificationChannel(
                    CANAL_CHAMADA,
                    "Atendimentos chegando",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Ligações, chats e WhatsApp chegando para você"
                    // The channel never rings or vibrates by itself; the alert relies on high
                    // importance and the full-screen intent.
                    setSound(null, null)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
            )
        }
    }

    /**
     * Request code 0 differs from the 1, 2 and 3 used by the call alert, so none of these
     * PendingIntents replaces another.
     */
    private fun abrirApp(ctx: Context): PendingIntent =
        PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Notificação PERMANENTE enquanto o app está conectado; [estado] vai no texto. */
    fun fixa(ctx: Context, estado: String?): Notification =
        Notification.Builder(ctx, CANAL_FIXO)
            .setSmallIcon(R.drawable.ic_chamada)
            .setContentTitle("Conectado ao Amazon Connect")
            .setContentText("Status: ${estado ?: "conectando…"}")
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(abrirApp(ctx))
            .build()

    /** Reedita a fixa (postar o mesmo ID atualiza a existente). */
    fun atualizarFixa(ctx: Context, estado: String?) {
        // Só reedita enquanto a service está ativa.
        if (!ChamadaService.ativo) return
        // The guard above keeps a stopped service from having its ongoing notification posted
        // again.
        nm(ctx).notify(ID_FIXA, fixa(ctx, estado))
    }

    /**
     * Alerta de chamada com ações:
     *  - Corpo da notificação → [ChamadaActivity], via
     *    fullScreenIntent/contentIntent.
     *  - Ação "Atender" → [MainActivity] com o contato.
     *  - Ação "Recusar" → [AcaoReceiver] com o contato.
     */
    fun chamada(ctx: Context, e: Evento) {
        // Both actions carry the contact, so an event without one posts nothing.
        val contato = e.contato ?: return
        val titulo = "${e.canal.nome} chegando"
        // With quem "Q" and fila "F" the text is "Q · Fila: F"; with both null it falls back to
        // "Toque para ver".
        val sub = listOfNotNull(e.quem, e.fila?.let { "Fila: $it" })
            .joinToString(" · ")
            .ifEmpty { "Toque para ver" }

        val telaCheia = PendingIntent.getActivity(
            ctx, 1,
            ChamadaActivity.intent(ctx, e)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code, so Atender and Recusar carry the latest contact.
        val atender = PendingIntent.getActivity(
            ctx, 2,
            Intent(ctx, MainActivity::class.java)
                .setAction(MainActivity.ATENDER)
                .putExtra("contato", contato)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val recusar = PendingIntent.getBroadcast(
            ctx, 3,
            Intent(ctx, AcaoReceiver::class.java)
                .setAction(AcaoReceiver.RECUSAR)
                .putExtra("contato", contato),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val b = Notification.Builder(ctx, CANAL_CHAMADA)
            .setSmallIcon(R.drawable.ic_chamada)
            .setContentTitle(titulo)
            .setContentText(sub)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setFullScreenIntent(telaCheia, true)
            .setContentIntent(telaCheia)      // tocar o corpo → mesma tela

        // Android 12+: estilo nativo de chamada com Recusar/Atender;
        // antes disso, as mesmas ações como botões comuns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // CallStyle needs a Person; the title doubles as the caller's name.
            val ator = Person.Builder().setName(titulo).setImportant(true).build()
            b.setStyle(
                Notification.CallStyle.forIncomingCall(ator, recusar, atender),
            )
        } else {
            b.addAction(Notification.Action.Builder(null, "Recusar", recusar).build())
            b.addAction(Notification.Action.Builder(null, "Atender", atender).build())
        }
        // A fixed ID means a new event replaces the current call alert instead of stacking a
        // second one.
        nm(ctx).notify(ID_CHAMADA, b.build())
    }

    fun cancelarChamada(ctx: Context) = nm(ctx).cancel(ID_CHAMADA)
}
