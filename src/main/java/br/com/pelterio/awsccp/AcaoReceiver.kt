/*
 * Handles notification broadcasts by reading the contact extra and passing only the decline action
 * on to Central.
 */
package br.com.pelterio.awsccp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Recebe as ações da notificação (botão Recusar). */
class AcaoReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Intents without a contact extra are dropped, whatever their action.
        val contato = intent.getStringExtra("contato") ?: return
        if (intent.action == RECUSAR) Central.recusar(ctx, contato)
    }

    companion object {
        const val RECUSAR = "br.com.pelterio.awsccp.RECUSAR"
    }
}
