// Substituto do servidor de licenças (o outro lado de ApiLicencas), que não se tem aqui: um servidor
// HTTP nesta máquina que responde 403 a todo POST em /api/ativar e /api/renovar, com um `erro` em
// JSON dizendo que a chave foi recusada. Sempre recusa.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object ServidorLicencasFalso {
    const val RECUSA = "Chave recusada pelo servidor de licenças."

    /** Sobe o servidor numa porta livre do loopback; devolve o endereço base para ApiLicencas. */
    fun iniciar(): String {
        val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        for (rota in listOf("/api/ativar", "/api/renovar")) {
            servidor.createContext(rota) { troca ->
                troca.requestBody.use { it.readBytes() }
                val post = troca.requestMethod == "POST"
                val corpo = if (post) "{\"erro\":\"$RECUSA\"}".toByteArray(Charsets.UTF_8) else ByteArray(0)
                troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                troca.sendResponseHeaders(if (post) 403 else 405, if (corpo.isEmpty()) -1 else corpo.size.toLong())
                troca.responseBody.use { it.write(corpo) }
            }
        }
        servidor.start()
        return "http://${servidor.address.hostString}:${servidor.address.port}"
    }
}
