/*
 * Maps a contact's type and subtype strings to a channel with a display name; a null or unknown
 * type falls back to OUTRO.
 */
package br.com.pelterio.awsccp

/**
 * Canais de atendimento e seus nomes de exibição.
 */
enum class Canal(val nome: String) {
    VOZ("Ligação"),
    CHAT("Chat"),
    WHATSAPP("WhatsApp"),
    TAREFA("Tarefa"),
    EMAIL("E-mail"),
    OUTRO("Atendimento");

    companion object {
        fun de(tipo: String?, subtipo: String?): Canal {
            // Checked before the type, case-insensitively, so a chat type with a WhatsApp subtype
            // still yields WHATSAPP.
            if (subtipo?.lowercase()?.contains("whatsapp") == true) return WHATSAPP
            return when (tipo?.lowercase()) {
                "voice", "queue_callback" -> VOZ
                "chat" -> CHAT
                "task" -> TAREFA
                "email" -> EMAIL
                else -> OUTRO
            }
        }
    }
}
