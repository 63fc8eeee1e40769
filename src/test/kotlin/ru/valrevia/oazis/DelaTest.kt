package ru.valrevia.oazis

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLooper
import ru.valrevia.dela.DelaMost

@RunWith(RobolectricTestRunner::class)
class DelaTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val delaUid = 10_123
    private val dengiUid = 10_124

    private fun postavitDela() {
        ustanovit(Podpis.DELA_PAKET, "Дела", podpis = true)
        shadowOf(ctx.packageManager).setPackagesForUid(delaUid, Podpis.DELA_PAKET)
        Robolectric.setupContentProvider(DelaMost::class.java, "ru.valrevia.dela.most")
    }

    private fun most(uid: Int, metod: String, arg: String? = null, extras: Bundle? = null): Bundle? {
        ShadowBinder.setCallingUid(uid)
        try {
            return Robolectric.setupContentProvider(Most::class.java).call(metod, arg, extras)
        } finally {
            ShadowBinder.setCallingUid(android.os.Process.myUid())
        }
    }

    private fun tyaga() = Robolectric.buildActivity(TyagaActivity::class.java,
        Intent(ctx, TyagaActivity::class.java).putExtra("paket", "com.vkontakte.android")).setup().get()

    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
    }

    @Test fun bezDelPredlagaetUstanovit() {
        zapustit()
        compose.onNodeWithText("📲 Установить «Дела»").assertExists()
    }

    @Test fun svyazVklyuchaetsyaSGlavnogoEkrana() {
        postavitDela()
        zapustit()
        compose.nazhat("Связь выключена")
        assertTrue(Nastroyki.svyazDela(ctx))
        compose.onNodeWithText("✅ В «Делах» связь тоже включена — всё работает.").assertExists()
    }

    @Test fun chasFokusaZakryvaetLentyKromeRezhimaVykl() {
        postavitDela()
        Nastroyki.setSvyazDela(ctx, true)
        Nastroyki.setRezhim(ctx, "svoboda")
        assertFalse(Nastroyki.lentyZakryty(ctx))
        DelaMost.fokusDo = System.currentTimeMillis() + 3_600_000L
        DelaMost.fokusTekst = "Отчёт"
        val prichina = Dela.prichina(ctx, Dela.sostoyanie(ctx))!!
        assertEquals("fokus", prichina.vid)
        assertTrue(prichina.tekst, prichina.tekst.startsWith("🎯 Час фокуса до ") && prichina.tekst.endsWith(": «Отчёт»"))
        assertTrue(Nastroyki.lentyZakryty(ctx))
        Nastroyki.setRezhim(ctx, "vykl")
        assertFalse(Nastroyki.lentyZakryty(ctx))
    }

    @Test fun mostOtvechaetDelamIOtkazyvaetChuzhim() {
        postavitDela()
        Nastroyki.setSvyazDela(ctx, true)
        PrivychkiBaza(ctx).dobavit("🚶 Прогулка", 7, emptyList())
        assertEquals(2, most(delaUid, "status")!!.getInt("versiya"))
        assertEquals("Отметила «Прогулка» в Оазисе. Сила привычки 5 процентов.",
            most(delaUid, "privychka_otmetit", "Прогулка")!!.getString("tekst"))
        assertTrue(most(delaUid, "privychki_kak")!!.getString("tekst")!!.startsWith("Прогулка: сила "))
        val s = LocalDate.now()
        prefs().edit().putString("istoriya", (70 downTo 1).joinToString(";") { "${s.minusDays(it.toLong())}|1|2|0" }).commit()
        assertEquals(60, most(delaUid, "statistika", "100")!!.getStringArray("den")!!.size)
        assertThrows(SecurityException::class.java) { most(10_999, "status") }
        assertThrows(SecurityException::class.java) { most(delaUid, "pauza_status") }
    }

    @Test fun pauzaPokupokOtDenegTolkoPriVklyuchennomPereklyuchatele() {
        ustanovit(Podpis.DENGI_PAKET, "Деньги", podpis = true)
        shadowOf(ctx.packageManager).setPackagesForUid(dengiUid, Podpis.DENGI_PAKET)
        val doMs = System.currentTimeMillis() + 2 * 86_400_000L
        val zapros = Bundle().apply { putLong("do", doMs) }
        assertFalse(most(dengiUid, "pauza_magazinov", extras = zapros)!!.getBoolean("ok"))
        zapustit()
        compose.nazhat("Выключено", nomer = 0)
        assertTrue(most(dengiUid, "pauza_magazinov", extras = zapros)!!.getBoolean("ok"))
        assertTrue(Pokupki.aktivna(ctx))
        assertEquals(doMs, most(dengiUid, "pauza_status")!!.getLong("do"))
        assertThrows(SecurityException::class.java) { most(delaUid, "pauza_magazinov", extras = zapros) }
    }

    @Test fun kartochkaDelaOtmechaetSdelannoe() {
        postavitDela()
        Nastroyki.setSvyazDela(ctx, true)
        DelaMost.dela += DelaMost.Delo(1, "Вынести мусор")
        tyaga()
        compose.waitUntil(5000) { "Вынести мусор" in compose.teksty() }
        compose.nazhat("✅ Сделано")
        compose.waitUntil(5000) { "Сделано сегодня: 1 из 1" in compose.teksty() }
        assertTrue(DelaMost.dela[0].sdelano)
    }

    @Test fun nagradaZaSdelannyeDelaDaetMinuty() {
        postavitDela()
        Nastroyki.setSvyazDela(ctx, true)
        DelaMost.dela += listOf(DelaMost.Delo(1, "Зарядка", sdelano = true), DelaMost.Delo(2, "Посуда", sdelano = true))
        tyaga()
        compose.nazhat("Скучно")
        compose.waitUntil(5000) { "🏅 За сделанные дела → 20 минут ленты" in compose.teksty() }
        compose.nazhat("🏅 За сделанные дела → 20 минут ленты")
        assertTrue(Nastroyki.ostalosRazresheno(ctx) in 15 * 60_000L..20 * 60_000L)
        assertEquals(20, Nastroyki.nagradaPotracheno(ctx))
    }

    @Test fun kartochkaPrichinyPokazyvaetSlovaANeKod() {
        postavitDela()
        Nastroyki.setSvyazDela(ctx, true)
        DelaMost.fokusDo = System.currentTimeMillis() + 3_600_000L
        Dela.sostoyanie(ctx)
        tyaga()
        val teksty = compose.teksty()
        assertEquals(teksty.toString(), 1, teksty.count { it.startsWith("🎯 Час фокуса до ") })
        assertFalse("fokus" in teksty)
    }

    @Test fun prosbaBlizkomuIZabranyeMinuty() {
        postavitDela()
        Nastroyki.setSvyazDela(ctx, true)
        DelaMost.fokusDo = System.currentTimeMillis() + 3_600_000L
        DelaMost.uchastniki["u1"] = "Мама"
        Dela.sostoyanie(ctx)
        tyaga()
        compose.onNodeWithText("Подышать минуту → 5 минут").assertDoesNotExist()
        compose.nazhat("Скучно")
        compose.waitUntil(5000) { "🙏 Попросить разрешение" in compose.teksty() }
        compose.nazhat("🙏 Попросить разрешение")
        compose.nazhat("○ 30 мин")
        compose.nazhat("Попросить")
        compose.waitUntil(5000) { "Просьба ушла: Мама, 30 мин. Ответ придёт сюда." in compose.teksty() }
        assertEquals(listOf("u1" to 30), DelaMost.prosby)
        DelaMost.otvetit(30)
        compose.nazhat("Хорошо")
        compose.waitUntil(5000) { "🙏 Разрешили 30 мин — открыть" in compose.teksty() }
        compose.nazhat("🙏 Разрешили 30 мин — открыть")
        compose.waitUntil(5000) { ShadowLooper.idleMainLooper(); Nastroyki.seychasRazresheno(ctx) }
        assertEquals(0, DelaMost.razresheno)
    }
}
