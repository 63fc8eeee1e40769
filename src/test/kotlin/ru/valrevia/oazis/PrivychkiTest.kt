/*
 * Tests habits end to end: creating, editing and deleting them in the UI, the alarm and
 * notification path through PrivychkaPriemnik, the Done button, taps on the main screen, and the
 * one-time move of habits from Dela through DelaMost. Receivers are called directly with an id
 * extra, and notifications are looked up by id in the shadow NotificationManager.
 */
package ru.valrevia.oazis

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valrevia.dela.DelaMost

@RunWith(RobolectricTestRunner::class)
class PrivychkiTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val nm get() = ctx.getSystemService(NotificationManager::class.java)

    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
    }

    /**
     * Calls the receiver synchronously with the habit id; the action picks between NAPOMNIT and
     * PROVERIT.
     */
    private fun signal(deystvie: String, id: Long) =
        PrivychkaPriemnik().onReceive(ctx, Intent(deystvie).putExtra("id", id))

    @Test fun novayaPrivychkaSozdaetsyaMenyaetsyaIUdalyaetsya() {
        zapustit()
        compose.nazhat("＋ Завести привычку")
        compose.nazhat("＋ Новая привычка")
        compose.vvesti("Название", "🚶 Прогулка")
        compose.nazhat("○ 3 раза в неделю", nomer = 0)
        compose.nazhat("○ 17:00-21:00")
        compose.nazhat("＋ каждый час")
        compose.vvesti("Например: чтобы было больше сил", "больше сил")
        compose.vvesti("Например: 5 минут", "до угла")
        compose.nazhat("Готово")
        val p = PrivychkiBaza(ctx).vse().single()
        // The fixed time and the hourly range are stored as two entries, and the range keeps both
        // its step in minutes and its window.
        assertEquals(listOf("17:00", "k:60@17:00-21:00"), p.napominaniya)
        compose.onNodeWithText("3 раза в неделю · день 1 из 30 · ⏰ 17:00, каждые 60 мин с 17:00 до 21:00").assertExists()
        compose.onNodeWithText("Зачем: больше сил").assertExists()
        // Exactly one alarm carries NAPOMNIT, so both reminders share it, and it is expected to
        // fire at the earlier of their next times.
        val budilnik = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == PrivychkiNapominaniya.NAPOMNIT }
        val seychas = java.time.LocalDateTime.now()
        // The expected time is recomputed with Povtor from now, with the fixed time written with a
        // v: prefix, dropping nulls and taking the minimum.
        val ozhidaem = listOf("v:17:00", "k:60@17:00-21:00").mapNotNull { Povtor.sleduyushchee(it, Povtor.VSE_DNI, seychas) }.min()
        assertEquals(ozhidaem, java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(budilnik.triggerAtTime), java.time.ZoneId.systemDefault()))

        compose.nazhat("🚶 Прогулка  ✏️")
        compose.nazhat("○ каждый день")
        compose.nazhat("Готово")
        assertEquals(7, PrivychkiBaza(ctx).vse().single().razVNedelyu)
        compose.nazhat("🚶 Прогулка  ✏️")
        compose.nazhat("Удалить")
        assertTrue(PrivychkiBaza(ctx).vse().isEmpty())
        compose.onNodeWithText("🚶 Прогулка  ✏️").assertDoesNotExist()
    }

    @Test fun napominanieSKnopkoySdelanoOtmechaetDen() {
        val id = PrivychkiBaza(ctx).dobavit("🚶 Прогулка", 7, listOf("17:00"))
        signal(PrivychkiNapominaniya.NAPOMNIT, id)
        // Habit notifications use 850000 plus the habit id, which keeps them apart from
        // notification 7 and the 860000 range used for goals.
        val n = shadowOf(nm).getNotification(850000 + id.toInt())!!
        assertEquals("🌱 🚶 Прогулка", n.extras.getString("android.title"))
        val knopka = n.actions.single()
        assertEquals("✓ Сделано", knopka.title)
        // The button's pending intent is sent as a broadcast and the main looper is drained, so
        // the mark and the cancel happen before the asserts.
        ctx.sendBroadcast(shadowOf(knopka.actionIntent).savedIntent)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(setOf(LocalDate.now()), PrivychkiBaza(ctx).otmetki(id))
        assertNull(shadowOf(nm).getNotification(850000 + id.toInt()))
        // Норма выполнена — новое напоминание не показывается; незнакомый id — тоже.
        signal(PrivychkiNapominaniya.NAPOMNIT, id)
        signal(PrivychkiNapominaniya.NAPOMNIT, 999)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test fun kasanieNapominaniyaOtkryvaetSvoyEkran() {
        val p = PrivychkiBaza(ctx).dobavit("🚶 Прогулка", 7, listOf("17:00"))
        val cel = CeliBaza(ctx).dobavit("Книга", 300.0, 20.0, "стр.", "v:09:00", "")
        // Habits and goals are numbered separately, so both get the same first id here; only the
        // different offsets keep their notifications apart.
        assertEquals(p, cel)
        signal(PrivychkiNapominaniya.NAPOMNIT, p)
        CeliPriemnik().onReceive(ctx, Intent(CeliNapominaniya.NAPOMNIT).putExtra("id", cel))
        NapominanieNedeli().onReceive(ctx, Intent())
        fun kasanie(id: Long) = shadowOf(shadowOf(nm).getNotification(id.toInt())!!.contentIntent).savedIntent
        assertEquals("privychki", kasanie(850000 + p).getStringExtra("ekran"))
        assertEquals("celi", kasanie(860000 + cel).getStringExtra("ekran"))
        assertTrue(kasanie(7).getBooleanExtra("statistika", false))
    }

    @Test fun vechernyayaProverkaVDenCeliPrazdnuet() {
        val s = LocalDate.now()
        val baza = PrivychkiBaza(ctx)
        // A seven-day goal was created six days ago and marked on all seven days, so the check
        // falls on its last day with the whole term done.
        val id = baza.dobavit("🧘 Медитация", 7, emptyList(), dneyCel = 7, sozdano = s.minusDays(6))
        for (d in 0L..6L) baza.otmetit(id, s.minusDays(d))
        signal(PrivychkiNapominaniya.PROVERIT, id)
        val n = shadowOf(nm).getNotification(850000 + id.toInt())!!
        assertTrue(n.extras.getString("android.text")!!.startsWith("Весь срок пройден."))
        // A finished term shows no action buttons; actions may be null, which counts as 0.
        assertEquals(0, n.actions?.size ?: 0)
    }

    @Test fun kasanieNaGlavnoyOtmechaetSegodnya() {
        val id = PrivychkiBaza(ctx).dobavit("💧 Выпить воды", 7, emptyList())
        zapustit()
        compose.nazhat("💧 Выпить воды")
        assertEquals(setOf(LocalDate.now()), PrivychkiBaza(ctx).otmetki(id))
    }

    @Test fun privychkiIzDelPereezzhayutOdinRaz() {
        ustanovit(Podpis.DELA_PAKET, "Дела", podpis = true)
        // The Dela package is installed with a signature and its provider is registered before the
        // link is turned on, so the move can read from DelaMost.
        Robolectric.setupContentProvider(DelaMost::class.java, "ru.valrevia.dela.most")
        Nastroyki.setSvyazDela(ctx, true)
        val s = LocalDate.now()
        DelaMost.privychki += listOf(
            DelaMost.Privychka("🤸 Зарядка", 7, listOf(s.minusDays(2), s.minusDays(1))),
            DelaMost.Privychka("📖 Читать", 3, listOf(s.minusDays(1))),
        )
        zapustit()
        // The move runs after launch without blocking it, so the test waits up to five seconds for
        // gotovo.
        compose.waitUntil(5000) { PrivychkiPereezd.gotovo(ctx) }
        val vse = PrivychkiBaza(ctx).vse()
        assertEquals(listOf("🤸 Зарядка", "📖 Читать"), vse.map { it.nazvanie })
        assertEquals(setOf(s.minusDays(2), s.minusDays(1)), PrivychkiBaza(ctx).otmetki(vse[0].id))
        assertEquals(2, prefs().getInt("privychki_iz_del_n", 0))
        // A second zabrat and a relaunch must leave the two habits as they are.
        PrivychkiPereezd.zabrat(ctx)
        assertEquals(2, PrivychkiBaza(ctx).vse().size)
        zapustit()
        assertTrue(compose.teksty().any { it.startsWith("Привычки переехали сюда из «Дел» вместе с историей") })
        assertEquals(2, PrivychkiBaza(ctx).vse().size)
    }
}
