/*
 * Performs a scripted run rather than a check. System properties set the state first, then either
 * TyagaActivity or the main screen opens, and the main looper runs for one second. The Compose
 * text and a bitmap of the window are then written out. Besides exceptions, only the !! on the
 * Compose root can fail it.
 */
package ru.valrevia.oazis

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.valrevia.dela.DelaMost
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Запуск Оазиса под Robolectric (README): печатает текст экрана (и в target/zapusk.txt),
 * снимок — в target/zapusk.png.
 * Свойства: -Dzachem=… (вводная анкета уже пройдена), -Dekran=privychki|celi, -Dtyaga=<пакет>
 * (экран тяги, как его открывает сторож), -Dserver=<адрес>, -Ddela=1 (стоят «Дела» и «Деньги»).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Zapusk {

    @Test fun zapusk() {
        System.getProperty("zachem")?.let { vvodnayaProydena(it) }
        System.getProperty("server")?.let { prefs().edit().putString("server", it).commit() }
        // Any value of -Ddela switches this on, even "0", because only the presence of the
        // property is tested.
        if (System.getProperty("dela") != null) {
            ustanovit(Podpis.DELA_PAKET, "Дела", podpis = true)
            ustanovit(Podpis.DENGI_PAKET, "Деньги", podpis = true)
            Robolectric.setupContentProvider(DelaMost::class.java, "ru.valrevia.dela.most")
        }
        // When both tyaga and ekran are given, tyaga wins and ekran is ignored. That screen opens
        // with celikom=false, as it would for a feed.
        val a: Activity = System.getProperty("tyaga")?.let { paket ->
            Robolectric.buildActivity(TyagaActivity::class.java,
                Intent(ctx, TyagaActivity::class.java).putExtra("paket", paket).putExtra("celikom", false)).setup().get()
        } ?: zapustit { System.getProperty("ekran")?.let { putExtra("ekran", it) } }.get()
        // Advancing one second runs the posted and delayed work due by then, so the screen has
        // settled before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val koren = nayti(a.window.decorView)!!
        fun vse(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { vse(it) }
        // The unmerged tree keeps each node's strings separate. Each node adds its text lines,
        // then its editable text in brackets, so a field holding "abc" prints "[abc]".
        val tekst = vse(koren.semanticsOwner.unmergedRootSemanticsNode).flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })
        }.joinToString("\n")
        println(tekst)
        File("target/zapusk.txt").writeText(tekst + "\n")
        val decor = a.window.decorView
        // The bitmap takes the decor size set by the w411dp-h891dp qualifier, and NATIVE graphics
        // mode is what lets draw produce real pixels.
        val snimok = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(snimok))
        val fayl = File("target/zapusk.png")
        fayl.outputStream().use { snimok.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Снимок экрана: ${fayl.absolutePath}")
    }

    /**
     * Depth-first search that returns the first ViewRootForTest found, or null when the tree holds
     * none.
     */
    private fun nayti(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) nayti(v.getChildAt(i))?.let { return it }
        return null
    }
}
