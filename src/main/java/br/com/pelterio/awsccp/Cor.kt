package br.com.pelterio.awsccp

import android.graphics.Color

/**
 * As poucas cores do painel, reunidas num só lugar.
 */
object Cor {
    /**
     * parseColor throws on malformed hex, so a typo fails when Cor first loads.
     */
    val FUNDO        = Color.parseColor("#0F1B2A")
    val CARTAO       = Color.parseColor("#1B2A3C")
    val LARANJA      = Color.parseColor("#FF9900")
    val VERDE        = Color.parseColor("#1E8E3E")
    val VERMELHO     = Color.parseColor("#D93025")
    val TEXTO        = Color.WHITE
    val TEXTO_FRACO  = Color.parseColor("#AAB7C4")
}
