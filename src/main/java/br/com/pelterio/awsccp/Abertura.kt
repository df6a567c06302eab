package br.com.pelterio.awsccp

/** O que o portão precisa decidir ao abrir o app. */
sealed interface Abertura {
    /** Ainda sem licença: mostrar a tela pra digitar a chave; [apagar] indica se a anterior deve ser apagada. */
    data class PedirChave(val aviso: String?, val apagar: Boolean) : Abertura

    /** Tem licença: abrir o painel; [renovar] indica se a renovação deve rodar. */
    data class Liberar(val renovar: Boolean) : Abertura
}
