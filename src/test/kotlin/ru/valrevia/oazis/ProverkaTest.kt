/*
 * Tests the settings check screen, the report it shares and the weekly statistics reminder.
 * nedelnyy keeps only the scheduled alarms whose intent targets NapominanieNedeli, so the switch
 * can be checked by counting them.
 */
package ru.valrevia.oazis

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProverkaTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val am get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private fun nedelnyy() = am.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == NapominanieNedeli::class.java.name }

    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
    }

    @Test fun proverkaOtchetINedelnyyPereklyuchatel() {
        val a = zapustit().get()
        // A plain launch already leaves exactly one weekly alarm.
        assertEquals(1, nedelnyy().size)
        compose.nazhat("🩺 Проверить настройки")
        compose.onNodeWithText("⚠️ Сторож (спецвозможности) включён").assertExists()
        compose.onNodeWithText("✅ Режим: всегда").assertExists()
        compose.onNodeWithText("✅ Окно изменений: нет").assertExists()
        compose.nazhat("🧾 Прислать состояние настроек другу")
        val vybor = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, vybor.action)
        // The chooser wraps the share intent, so the report is read from EXTRA_INTENT and must
        // equal what Proverka.otchet builds.
        val otchet = vybor.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(Proverka.otchet(ctx), otchet)
        assertTrue(otchet.startsWith("Оазис — проверка настроек"))
        // The switch toggles: turning it off removes the weekly alarm, and turning it on puts
        // exactly one back.
        compose.nazhat("Раз в неделю напоминать отправить статистику")
        assertTrue(nedelnyy().isEmpty())
        compose.nazhat("Раз в неделю напоминать отправить статистику")
        assertEquals(1, nedelnyy().size)
    }

    @Test fun nedelnyySignalPokazyvaetItogNedeli() {
        val s = LocalDate.now()
        // The second field counts pulls and the third counts minutes, so the expected text shows 4
        // + 2 = 6 times and 10 + 5 = 15 minutes.
        prefs().edit().putString("istoriya", "${s.minusDays(2)}|4|10|1;${s.minusDays(1)}|2|5|0").commit()
        NapominanieNedeli().onReceive(ctx, Intent())
        // The weekly summary is posted as notification 7.
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(7)!!
        assertEquals("🌴 Твоя неделя с Оазисом", n.extras.getString("android.title"))
        assertTrue(n.extras.getString("android.text")!!.startsWith("За неделю тянуло в ленту 6 раз, на ленты ушло 15 мин."))
        Nastroyki.setStatistikaRazVNedelyu(ctx, false)
        // Earlier notifications are cleared so that the empty check sees only what the second call
        // posts.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        NapominanieNedeli().onReceive(ctx, Intent())
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
