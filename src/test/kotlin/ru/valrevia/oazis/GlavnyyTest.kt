/*
 * Drives the main screen under Robolectric by launching GlavnayaActivity through the launcher
 * intent, tapping controls by their visible text and checking the values written through
 * Nastroyki, Zamok and Cepochka. Each test seeds preferences or installed apps before zapustit,
 * and uses commit so the writes are stored before the activity reads them.
 */
package ru.valrevia.oazis

import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlavnyyTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Static objects survive between tests in one sandbox, so they are cleared first, and the
     * intro is marked as done before any launch.
     */
    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
    }

    @Test fun lentaSnimaetsyaSZakrytykhICepochkaVidnaNaEkrane() {
        val vchera = LocalDate.now().minusDays(1)
        // Yesterday has 12 minutes in its third field and the day before has 0, so only today
        // counts toward the chain, giving 1 day.
        prefs().edit().putString("istoriya", "${vchera.minusDays(1)}|1|0|0;$vchera|3|12|1").commit()
        zapustit()
        compose.onNodeWithText("🔗 Цепочка: 1 день без лент").assertExists()
        compose.nazhat("YouTube — Shorts")
        assertFalse("youtube" in Nastroyki.zakrytye(ctx))
        assertTrue("vk" in Nastroyki.zakrytye(ctx))
    }

    @Test fun cepochkaSchitaetDniBezMinutPodryad() {
        val s = LocalDate.now()
        // Дни без записей в истории тоже идут в цепочку: с первого запуска или со дня после ленты.
        prefs().edit().putLong("pervyy_zapusk", System.currentTimeMillis() - 5 * 86_400_000L).commit()
        // First launch was five days ago and there is no history, so counting from then to today
        // inclusive gives 6 days.
        assertEquals("🔗 Цепочка: 6 дней без лент", Cepochka.podpis(ctx))
        // The latest day with minutes is now nine days back, so the chain runs from eight days
        // back to today, which is 9 days; the zero-minute day six days back does not break it.
        prefs().edit().putLong("pervyy_zapusk", System.currentTimeMillis() - 20 * 86_400_000L)
            .putString("istoriya", "${s.minusDays(9)}|1|5|0;${s.minusDays(6)}|1|0|0").commit()
        assertEquals("🔗 Цепочка: 9 дней без лент", Cepochka.podpis(ctx))
        Nastroyki.plyusMinuta(ctx)
        assertEquals("🔗 Сегодня лента была — новая цепочка начнётся завтра", Cepochka.podpis(ctx))
    }

    @Test fun praviloPrilozheniyaSokhranyaetsya() {
        ustanovit("com.example.igra", "Игра", igra = true)
        zapustit()
        compose.nazhat("Закрыть целиком…")
        compose.nazhat("⚙ правило")
        compose.nazhat("Сохранить")
        assertEquals(180 to 10, Nastroyki.limit(ctx, "com.example.igra"))
        compose.onNodeWithText("раз в 3 ч · 10 мин").assertExists()
        // Сеанс не дорастает до интервала: 2 ч · 60 мин — «−1 ч» уже нельзя.
        compose.nazhat("раз в 3 ч · 10 мин")
        compose.nazhat("−1 ч")
        // After −1 ч the interval is 120 minutes, and ten +5 steps take the session from 10 to 60
        // minutes.
        repeat(10) { compose.nazhat("+5 мин") }
        compose.onNodeWithText("−1 ч").assertIsNotEnabled()
    }

    @Test fun sZakrytymKlyuchomNovoePraviloNeStavitsya() {
        ustanovit("com.example.tanki", "Танки", igra = true)
        Nastroyki.setCelye(ctx, setOf("com.example.tanki"))
        Zamok.postavit(ctx, "4321", "мама", false)
        zapustit()
        compose.nazhat("Индивидуальный выбор приложений")
        compose.nazhat("⚙ правило")
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        assertEquals(null, Nastroyki.limit(ctx, "com.example.tanki"))
    }

    @Test fun okno9_30Na30MinutZakryvaetOslablenieVneOkna() {
        zapustit()
        compose.nazhat("выключено")
        // Five +30 steps land on 570, which is 9:30, so the editor's start time must begin at 420,
        // which is 7:00.
        repeat(5) { compose.nazhat("+30 мин") }
        compose.nazhat("30 мин")
        assertTrue(Nastroyki.oknoVkl(ctx))
        assertEquals(570, Nastroyki.oknoNachalo(ctx))
        assertEquals(30, Nastroyki.oknoDlit(ctx))
        // The window covers 570 to 600: 9:45 is inside it, and 10:00, its end, is already outside.
        assertTrue(Zamok.vOkne(ctx, LocalTime.of(9, 45)))
        assertFalse(Zamok.vOkne(ctx, LocalTime.of(10, 0)))
    }

    @Test fun vneOknaPraviloMozhnoTolkoUzhestochit() {
        ustanovit("com.example.igra", "Игра", igra = true)
        val seychas = LocalTime.now().hour * 60 + LocalTime.now().minute
        // The window opens two hours from now and wraps past midnight through % 1440, so the test
        // runs outside it.
        Nastroyki.setOkno(ctx, true, (seychas + 120) % 1440, 15)
        Nastroyki.setLimit(ctx, "com.example.igra", 180, 10)
        zapustit()
        compose.nazhat("Индивидуальный выбор приложений")
        compose.nazhat("раз в 3 ч · 10 мин")
        // Outside the window only tightening is offered, so a shorter interval, a longer session
        // and removing the rule are all unavailable.
        compose.onNodeWithText("−1 ч").assertIsNotEnabled()
        compose.onNodeWithText("+5 мин").assertIsNotEnabled()
        compose.onNodeWithText("Убрать правило").assertDoesNotExist()
        // A longer interval is still allowed: 180 + 60 = 240.
        compose.nazhat("+1 ч")
        compose.nazhat("Сохранить")
        assertEquals(240 to 10, Nastroyki.limit(ctx, "com.example.igra"))
    }

    @Test fun knopkiVklyucheniyaOtkryvayutNastroykiAndroid() {
        val a = zapustit().get()
        compose.nazhat("Открыть «О приложении» Оазиса")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        compose.nazhat("Открыть настройки батареи")
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(a).nextStartedActivity.action)
    }
}
