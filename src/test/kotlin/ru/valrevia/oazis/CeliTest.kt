package ru.valrevia.oazis

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CeliTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val am get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))

    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
    }

    @Test fun celStavitsyaShagamiINapominaet() {
        zapustit()
        compose.nazhat("＋ Поставить цель")
        compose.nazhat("＋ Новая цель")
        compose.vvesti("Название", "Прочитать книгу")
        compose.vvesti("Сколько всего", "300")
        compose.vvesti("Шаг", "20")
        compose.vvesti("Единица (стр., км, ₽…)", "стр.")
        compose.vvesti("Напоминать в (09:00, 21:00)", "09:00, 21:00")
        compose.nazhat("● сб")
        compose.nazhat("● вс")
        compose.nazhat("Готово")
        compose.onNodeWithText("0 % · осталось 300 стр. · по будням в 09:00, 21:00").assertExists()
        repeat(3) { compose.nazhat("＋ 20 стр.") }
        compose.onNodeWithText("20 % · осталось 240 стр.", substring = true).assertExists()
        val alarm = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == CeliNapominaniya.NAPOMNIT }
        val kogda = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), ZoneId.systemDefault())
        assertEquals(Povtor.sleduyushchee("v:09:00,21:00", "12345", LocalDateTime.now()), kogda)
        assertTrue(kogda.dayOfWeek.value <= 5)

        CeliPriemnik().onReceive(ctx, shadowOf(alarm.operation).savedIntent)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("🎯 Прочитать книгу", n.extras.getString("android.title"))
        assertTrue(n.extras.getString("android.text")!!.startsWith("Осталось 240 стр."))

        compose.nazhat(T.NAZAD)
        compose.onNodeWithText("20 % · осталось 240 стр.").assertExists()
    }

    @Test fun dostignutayaCelBezNapominaniy() {
        val baza = CeliBaza(ctx)
        val id = baza.dobavit("Пробежать", 10.0, 5.0, "км", "v:09:00", "")
        baza.shag(id)
        baza.shag(id)
        CeliNapominaniya.postavitVse(ctx)
        assertTrue(am.scheduledAlarms.isEmpty())
        assertTrue(baza.vse().single().dostignuta)
        zapustit { putExtra("ekran", "celi") }
        compose.onNodeWithText("100 % · достигнута 🎉 · каждый день в 09:00").assertExists()
    }

    @Test fun pustoeNazvanieINulevayaCelOtkloneny() {
        zapustit { putExtra("ekran", "celi") }
        compose.nazhat("＋ Новая цель")
        compose.vvesti("Сколько всего", "300")
        compose.nazhat("Готово")
        compose.onNodeWithText("Нужны название, цель и шаг больше нуля").assertExists()
        compose.vvesti("Название", "Книга")
        compose.vvesti("Сколько всего", "0")
        compose.nazhat("Готово")
        compose.onNodeWithText("Нужны название, цель и шаг больше нуля").assertExists()
        assertTrue(CeliBaza(ctx).vse().isEmpty())
    }
}
