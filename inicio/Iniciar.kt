// O começo do app sob o Robolectric, que aqui faz as vezes do Android (README, "Começar"): sobe o
// substituto do servidor de licenças, registra o substituto do Android Keystore, aponta o app para o
// servidor pela propriedade awsccp.licencas, abre a MainActivity pelo intent MAIN/LAUNCHER e escreve
// o que a tela mostra, de cima para baixo. Com -Dchave=..., digita a chave e toca em Ativar.
package inicio

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import br.com.pelterio.awsccp.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreFalso
import stubs.ServidorLicencasFalso

@RunWith(RobolectricTestRunner::class)
class Iniciar {
    @Test
    fun iniciar() {
        System.setProperty("awsccp.licencas", ServidorLicencasFalso.iniciar())
        AndroidKeyStoreFalso.registrar()
        val app = RuntimeEnvironment.getApplication()
        val abrir = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val alvo = app.packageManager.resolveActivity(abrir, 0)!!.activityInfo
        abrir.setClassName(alvo.packageName, alvo.name)
        val tela = Robolectric.buildActivity(MainActivity::class.java, abrir).setup().get()
        escrever("Tela ao abrir", tela.window.decorView)
        val chave = System.getProperty("chave") ?: return
        val raiz = tela.window.decorView
        achar<EditText>(raiz)!!.setText(chave)
        val ativar = achar<Button>(raiz)!!
        ativar.performClick()
        // Espera a resposta do servidor, que volta para a thread principal.
        val limite = System.currentTimeMillis() + 20_000
        while (tela.window.decorView.let { achar<Button>(it) } === ativar && System.currentTimeMillis() < limite) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        escrever("Tela depois de Ativar com \"$chave\"", tela.window.decorView)
    }

    private inline fun <reified T : View> achar(v: View): T? = todas(v).filterIsInstance<T>().firstOrNull()

    private fun todas(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { todas(g.getChildAt(it)) } } ?: emptyList())

    private fun escrever(titulo: String, raiz: View) {
        println("== $titulo")
        fun andar(v: View) {
            if (v.visibility != View.VISIBLE) return
            when (v) {
                is EditText -> println("[campo: ${v.text.ifEmpty { v.hint }}]")
                is Button -> println("[botão: ${v.text}]")
                is TextView -> if (v.text.isNotEmpty()) println(v.text)
                is ImageView -> println("[imagem]")
                is android.webkit.WebView -> println("[painel: ${shadowOf(v).lastLoadedUrl}]")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) andar(v.getChildAt(i))
        }
        andar(raiz)
    }
}
