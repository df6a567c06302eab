package br.com.pelterio.awsccp

/**
 * Espera entre tentativas depois de falhas seguidas: começa em 15 s,
 * dobra a cada falha, tem teto em 5 min e é espalhada entre 80% e
 * 120% conforme o sorteio.
 */
object Espera {
    private const val PRIMEIRA_MS = 15_000L
    private const val TETO_MS     = 300_000L  // 5 min

    /**
     * @param tentativa quantas falhas seguidas, a partir do 0.
     * @param sorteio   a fração escolhida para o jitter, de 0 a 1.
     */
    fun proxima(tentativa: Int, sorteio: Double): Long {
        // The clamp at 20 keeps the shift from overflowing. For example, tentativa 2 gives 60000
        // ms.
        val base     = PRIMEIRA_MS shl tentativa.coerceIn(0, 20)
        val contida  = minOf(base, TETO_MS)
        // At the 300000 ms ceiling the result spans 240000 to 360000 ms.
        val espalhada = contida * (0.8 + 0.4 * sorteio.coerceIn(0.0, 1.0))
        return Math.round(espalhada)
    }
}
