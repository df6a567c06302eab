package br.com.pelterio.awsccp

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fala com a API online. HttpURLConnection puro, sem dependência.
 * A resposta é mapeada pra [RespostaApi] pelo [Porteiro]; falha de rede vira código -1 e corpo nulo.
 */
class ApiLicencas(private val base: String = "https://api-ativacao.example") {

    fun ativar(corpo: String): RespostaApi = enviar("/api/ativar", corpo)

    fun renovar(corpo: String): RespostaApi = enviar("/api/renovar", corpo)

    private fun enviar(rota: String, corpo: String): RespostaApi {
        // Timeouts are IOExceptions too, so a server that does not answer within 15 s also ends as
        // code -1.
        val (codigo, texto) = try {
            val con = URL(base + rota).openConnection() as HttpURLConnection
            try {
                con.requestMethod = "POST"
                con.connectTimeout = ESPERA
                con.readTimeout = ESPERA
                con.instanceFollowRedirects = false // não segue 3xx
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written before responseCode is read, because reading the code sends
                // the request.
                con.outputStream.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
                val codigo = con.responseCode
                // For 4xx/5xx codes the body comes from errorStream, which may be null, so texto
                // can be null with a real code.
                val fluxo = if (codigo >= 400) con.errorStream else con.inputStream
                codigo to fluxo?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } finally {
                con.disconnect()
            }
        } catch (_: IOException) {
            // rede indisponível: código -1, corpo nulo
            -1 to null
        }
        return Porteiro.ler(codigo, texto)
    }

    private companion object {
        /**
         * Milliseconds, applied separately to connect and to read.
         */
        const val ESPERA = 15_000
    }
}
