/*
 * Walks a first launch from start to finish with two apps installed. The intro form must be filled
 * before "Погнали" enables. The test then checks the main screen's sections, picks a mode, and
 * compares the preselected fully closed apps with one added by hand. It also checks that the
 * accessibility button fires the system settings intent.
 */
package ru.valrevia.oazis

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZapuskTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun pervyyZapuskVvodnayaAnketaIGlavnyyEkran() {
        ustanovit("ru.rutube.app", "Rutube")
        ustanovit("com.example.notes", "Заметки")
        val a = zapustit().get()
        compose.onNodeWithText("Зачем тебе это? Своими словами:").assertExists()
        compose.onNodeWithText("Строгий тренер").assertExists()
        // The start button stays disabled until the intro text has been entered.
        compose.onNodeWithText("Погнали").assertIsNotEnabled()
        compose.vvesti("Зачем тебе это?", "Хочу высыпаться")
        compose.nazhat("Строгий тренер")
        compose.nazhat("Погнали")
        compose.onNodeWithText("«Хочу высыпаться»").assertExists()
        assertEquals("trener", Nastroyki.ton(ctx))
        for (t in listOf("Режим", "Что закрываем", "ВКонтакте — лента и клипы", "Сегодня", "Тянуло в ленту: 0 раз"))
            compose.onNodeWithText(t).assertExists()
        compose.nazhat("Сон — закрыты 23:00–7:00")
        assertEquals("son", Nastroyki.rezhim(ctx))
        // Предвыбор отметил Rutube сам; «Заметки» отмечаем руками.
        assertEquals(setOf("ru.rutube.app"), Nastroyki.celye(ctx))
        compose.nazhat("Открыть настройки специальных возможностей")
        // The activity started by the button must carry the ACTION_ACCESSIBILITY_SETTINGS action.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        compose.nazhat("Закрыть целиком…")
        compose.nazhat("Заметки")
        // Only membership is checked, because the preselected package stays in the set.
        assertTrue("com.example.notes" in Nastroyki.celye(ctx))
    }
}
