package ru.valrevia.oazis

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.IntentFilter
import android.content.ComponentName
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import ru.valrevia.dela.DelaMost

/** Общее для тестов: контекст, запуск как из лаунчера, установка соседних приложений. */
val ctx: Context get() = ApplicationProvider.getApplicationContext()

fun prefs() = ctx.getSharedPreferences("oazis", Context.MODE_PRIVATE)

/** Общие объекты живут между тестами одной песочницы: сбросить их. */
fun sbrosit() {
    Zamok.otkrytoDo = 0L
    Storozh.ekzemplyar = null
    DelaMost.sbros()
    for (pole in listOf("poslednee", "kogda")) Dela::class.java.getDeclaredField(pole).apply {
        isAccessible = true
        set(null, if (pole == "kogda") 0L else null)
    }
}

/** Все тексты на экране. */
fun ComposeTestRule.teksty(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

/** Запуск Оазиса так, как его запускает Android: интент лаунчера из манифеста. */
fun zapustit(ekstry: Intent.() -> Unit = {}): ActivityController<GlavnayaActivity> {
    val vhod = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!.apply(ekstry)
    return Robolectric.buildActivity(GlavnayaActivity::class.java, vhod).setup()
}

/** Вводная анкета пройдена, как после «Погнали». */
fun vvodnayaProydena(zachem: String = "Хочу высыпаться") {
    Nastroyki.setZachem(ctx, zachem)
    Nastroyki.setAnketaProydena(ctx)
}

/** Ставит приложение с ярлыком в лаунчере; с подписью, если podpis. */
fun ustanovit(paket: String, imya: String, igra: Boolean = false, podpis: Boolean = false) {
    val app = ApplicationInfo().apply {
        packageName = paket
        nonLocalizedLabel = imya
        if (igra) category = ApplicationInfo.CATEGORY_GAME
    }
    val pi = PackageInfo().apply {
        packageName = paket
        applicationInfo = app
        if (podpis) signingInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java).also {
            shadowOf(it).setSignatures(arrayOf(Signature("3082")))
            shadowOf(it).setPastSigningCertificates(arrayOf(Signature("3082")))
        }
    }
    val spm = shadowOf(ctx.packageManager)
    spm.installPackage(pi)
    val komponent = ComponentName(paket, "$paket.Main")
    spm.addActivityIfNotPresent(komponent)
    spm.addIntentFilterForActivity(komponent, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Нажать кнопку с этим текстом (nomer-ю из одинаковых), или переключатель (радио, флажок) рядом с ним. */
fun ComposeTestRule.nazhat(tekst: String, podstroka: Boolean = false, nomer: Int = 0) {
    val sam = onAllNodesWithText(tekst, substring = podstroka)[nomer].fetchSemanticsNode()
    // Строка (Row) не даёт своего узла: берём кликабельный узел на той же высоте, ближайший слева.
    val uzel = if (sam.config.contains(SemanticsActions.OnClick)) sam
        else onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { (sam.positionInRoot.y + sam.size.height / 2) in it.positionInRoot.y..(it.positionInRoot.y + it.size.height) }
            .minBy { Math.abs(it.positionInRoot.x + it.size.width - sam.positionInRoot.x) }
    uzel.config[SemanticsActions.OnClick].action!!.invoke()
    waitForIdle()
}

/** Ввести текст в поле (пустое имя — единственное поле на экране); фокус потом снимается, иначе мигающий курсор не даёт следующим тестам покоя. */
fun ComposeTestRule.vvesti(pole: String, tekst: String) {
    val uzel = if (pole.isEmpty()) onNode(hasSetTextAction()) else onNodeWithText(pole)
    val koren = uzel.fetchSemanticsNode().root as? ViewRootForTest
    uzel.performTextReplacement(tekst)
    koren?.view?.findFocus()?.clearFocus()
    waitForIdle()
}
