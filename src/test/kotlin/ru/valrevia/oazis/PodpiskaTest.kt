/*
 * Tests the subscription block, the trial count and the review prompt. Trial days are measured
 * from pervyy_zapusk, so the tests move that timestamp back by whole days of den milliseconds.
 * Review prompts are counted in a separate preferences file, which the test reads directly.
 */
package ru.valrevia.oazis

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.rustore.sdk.review.RuStoreReviewManagerFactory

@RunWith(RobolectricTestRunner::class)
class PodpiskaTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val den = 86_400_000L

    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
        RuStoreReviewManagerFactory.ocenka = false
    }

    @Test fun blokPodpiskiVProverochnoyVersii() {
        val a = zapustit().get()
        compose.onNodeWithText("Пробный период: осталось дней — 5 из 5").assertExists()
        compose.nazhat("Месяц — 649 ₽")
        assertEquals("В проверочной версии оплата не нужна", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Год — 2990 ₽").assertExists()
        compose.nazhat("Я оплатил — проверить")
        // The check result arrives after a delay, so the looper is advanced 31 seconds before the
        // toast is read.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("RuStore ещё проводит оплату."))
        compose.nazhat("Отменить подписку")
        assertEquals("RuStore → Профиль → Подписки → Оазис → Отменить подписку", ShadowToast.getTextOfLatestToast())
        compose.nazhat("Соглашение")
        val ssylka = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(Podpiska.SOGLASHENIE, ssylka.dataString)
        assertFalse(Podpiska.aktivna(ctx))
    }

    @Test fun probnyeDniIdutOtPervogoZapuska() {
        prefs().edit().putLong("pervyy_zapusk", System.currentTimeMillis() - 3 * den - 1000).commit()
        // Three days and a second ago leaves 2 of the 5 days, and nine days gives 0 rather than a
        // negative count.
        assertEquals(2, Podpiska.ostalosDney(ctx))
        prefs().edit().putLong("pervyy_zapusk", System.currentTimeMillis() - 9 * den).commit()
        assertEquals(0, Podpiska.ostalosDney(ctx))
    }

    @Test fun ocenkuProsyatVPorINeSnova() {
        val otzyv = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
        prefs().edit().putLong("pervyy_zapusk", System.currentTimeMillis() - 4 * den).commit()
        // Four days after first launch, three launches make exactly one request, and a fourth
        // launch right after adds none.
        repeat(3) { zapustit() }
        assertEquals(1, otzyv.getInt("zaprosov", 0))
        assertTrue(RuStoreReviewManagerFactory.ocenka)
        zapustit()
        assertEquals(1, otzyv.getInt("zaprosov", 0))
        // Через 3 дня RuStore отвечает, что отзыв уже есть: больше не спрашиваем.
        otzyv.edit().putLong("poslednij", System.currentTimeMillis() - 4 * den).commit()
        zapustit()
        assertTrue(otzyv.getBoolean("ocenil", false))
    }

    @Test fun mozhnoProsit() {
        val s = 100 * den
        // The baseline of exactly three days since first launch with a third argument of 3 allows
        // asking, and each following line changes one input. The next three lines refuse because
        // of the true flag, a third argument of 2, and a time one millisecond short of three days.
        assertTrue(Otzyv.mozhno(s, s - 3 * den, 3, 0L, 0, false))
        assertFalse(Otzyv.mozhno(s, s - 3 * den, 3, 0L, 0, true))
        assertFalse(Otzyv.mozhno(s, s - 3 * den, 2, 0L, 0, false))
        assertFalse(Otzyv.mozhno(s, s - 3 * den + 1, 3, 0L, 0, false))
        // A first-launch time of 0 refuses. With a fifth argument of 1, a last request two days
        // ago refuses and one three days ago allows, while a fifth argument of 1000 refuses.
        assertFalse(Otzyv.mozhno(s, 0L, 3, 0L, 0, false))
        assertFalse(Otzyv.mozhno(s, s - 9 * den, 3, s - 2 * den, 1, false))
        assertTrue(Otzyv.mozhno(s, s - 9 * den, 3, s - 3 * den, 1, false))
        assertFalse(Otzyv.mozhno(s, s - 9 * den, 3, 0L, 1000, false))
    }
}
