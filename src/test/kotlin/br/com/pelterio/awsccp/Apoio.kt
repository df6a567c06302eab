package br.com.pelterio.awsccp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** As views da tela, de cima para baixo. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun textos(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun botao(a: Activity, texto: String) = views(a.window.decorView).filterIsInstance<Button>().first { it.text == texto }

fun campos(a: Activity) = views(a.window.decorView).filterIsInstance<EditText>()

/** Roda a thread principal até [feito], com o que chega de outras threads. */
fun esperar(feito: () -> Boolean) {
    val limite = System.currentTimeMillis() + 15_000
    while (!feito() && System.currentTimeMillis() < limite) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(feito())
}
