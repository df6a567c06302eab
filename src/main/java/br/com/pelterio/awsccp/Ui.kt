/*
 * Context extensions that build styled views in code: labels, rounded buttons, single-line input
 * fields and a padded vertical column that stacks them. Every size passes through dp, so spacing
 * scales with screen density, and colours come from Cor. dp truncates toward zero: 15 at density
 * 1.5 gives 22, not 22.5.
 */
package br.com.pelterio.awsccp

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Converte dp em pixels. */
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

fun Context.texto(t: String, tamanho: Float = 16f, cor: Int = Cor.TEXTO, negrito: Boolean = false) =
    TextView(this).apply {
        text = t
        // textSize is in sp, so the 16f default follows the user's font scale.
        textSize = tamanho
        setTextColor(cor)
        if (negrito) typeface = Typeface.DEFAULT_BOLD
    }

fun Context.botao(t: String, fundo: Int, corTexto: Int = Cor.TEXTO) = Button(this).apply {
    text = t
    isAllCaps = false
    textSize = 17f
    setTextColor(corTexto)
    // Each button gets its own GradientDrawable. A radius of dp(12) at density 2.0 is 24px.
    background = GradientDrawable().apply {
        cornerRadius = dp(12).toFloat()
        setColor(fundo)
    }
    setPadding(dp(16), dp(12), dp(16), dp(12))
    gravity = Gravity.CENTER
}

fun Context.campo(dica: String, valor: String = "", tipo: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
    hint = dica
    setText(valor)
    // The caller's type is OR'ed with the no-suggestions flag, so a password type keeps its
    // variation and still gets no suggestions.
    inputType = tipo or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    isSingleLine = true
    setTextColor(Cor.TEXTO)
    setHintTextColor(Cor.TEXTO_FRACO)
    background = GradientDrawable().apply {
        cornerRadius = dp(10).toFloat()
        setColor(Cor.CARTAO)
    }
    setPadding(dp(14), dp(12), dp(14), dp(12))
}

/** Coluna de tela no fundo do painel, com espaço entre as views; os nulos ficam de fora. */
fun Context.coluna(vararg views: View?) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(Cor.FUNDO)
    setPadding(dp(20), dp(20), dp(20), dp(20))
    // Because nulls are dropped, callers can pass optional views inline. Every child is full width
    // with wrapped height and a 12dp top margin, so the first child sits 12dp below the 20dp
    // padding.
    for (v in views.filterNotNull()) {
        addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
    }
}
