package br.com.pelterio.awsccp

/**
 * Quem pode usar microfone e câmera dentro do CCP.
 *
 * Só uma origem confiável ganha algo, e só o que o aparelho oferece e a
 * página pediu.
 */
object Permissoes {
    /** Nomes que o WebChromeClient entrega (PermissionRequest#getResources). */
    const val MICROFONE = "android.webkit.resource.AUDIO_CAPTURE"
    const val CAMERA = "android.webkit.resource.VIDEO_CAPTURE"

    /**
     * Recorte do que a origem PODE, restrito ao pedido (nunca dá mais do que
     * foi pedido). Vazio quando a origem não é confiável.
     */
    fun liberar(
        pedidos: Array<String>,
        confiavel: Boolean,
        temMicrofone: Boolean,
        temCamera: Boolean,
    ): Set<String> {
        if (!confiavel) return emptySet()
        val ofertadas = buildSet {
            if (temMicrofone) add(MICROFONE)
            if (temCamera) add(CAMERA)
        }
        // The result is the intersection of request and offer: asking for both with only a
        // microphone yields just MICROFONE, and any other resource is never granted.
        return pedidos.filter { it in ofertadas }.toSet()
    }
}
