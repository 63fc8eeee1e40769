/*
 * Covers the trust key through the UI: setting it with a password, a keeper and strict mode, then
 * unlocking settings with either the password or the ten-digit recovery code, and finally removing
 * it. It also covers the refusals for an empty password, mismatched passwords and the paid reset.
 * Every test starts with a launched activity, and a test that needs the key in advance sets it
 * through Zamok and launches again.
 */
package ru.valrevia.oazis

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KlyuchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
        zapustit()
    }

    /**
     * Types into the single password-or-code field and submits it; the same helper is used for
     * both the password and the recovery code.
     */
    private fun vvestiPin(pin: String) {
        compose.vvesti("Пароль или код восстановления", pin)
        compose.nazhat("Открыть")
    }

    @Test fun klyuchStavitsyaOtkryvaetNastroykiISnimaetsya() {
        compose.nazhat("Поставить ключ доверия")
        compose.vvesti("Пароль", "4321")
        compose.vvesti("Пароль ещё раз", "4321")
        compose.vvesti("Кто хранитель (мама, жена…)", "мама")
        compose.nazhat("Строгий режим: заработать минуты на экране тяги нельзя")
        compose.nazhat("Поставить ключ")
        // The recovery code is taken as the only ten-digit text on screen, so any other ten-digit
        // text there would make single fail.
        val kod = compose.teksty().single { it.matches(Regex("\\d{10}")) }
        compose.nazhat("Готово")
        compose.onNodeWithText("Ключ у: мама · строгий режим").assertExists()
        // While the key is on, the always-closed setting stays hidden until the password is
        // entered.
        compose.onNodeWithText("Всегда — ленты закрыты весь день").assertDoesNotExist()

        vvestiPin("1111")
        compose.onNodeWithText("Неверный пароль").assertExists()
        vvestiPin("4321")
        compose.onNodeWithText("Всегда — ленты закрыты весь день").assertExists()
        compose.nazhat("Закрыть настройки")
        vvestiPin(kod)
        compose.onNodeWithText("Всегда — ленты закрыты весь день").assertExists()
        compose.nazhat("Снять ключ")
        compose.nazhat("Да, снять ключ")
        assertFalse(Zamok.est(ctx))
    }

    @Test fun pustoyIRaznyeParoliNeStavyatKlyuch() {
        compose.nazhat("Поставить ключ доверия")
        compose.nazhat("Поставить ключ")
        compose.onNodeWithText("Введите пароль").assertExists()
        compose.vvesti("Пароль", "4321")
        compose.vvesti("Пароль ещё раз", "4322")
        compose.nazhat("Поставить ключ")
        compose.onNodeWithText("Пароли не совпадают").assertExists()
        assertFalse(Zamok.est(ctx))
    }

    @Test fun platnyySbrosVProverochnoyVersiiOtvechaetOtkazom() {
        Zamok.postavit(ctx, "4321", "мама", false)
        // The activity from start was created without a key, so a new one is launched after the
        // key is set.
        zapustit()
        compose.nazhat("Не помню код")
        compose.nazhat("Платный сброс")
        compose.nazhat("Продолжить")
        compose.nazhat("Оплатить 1000 ₽")
        compose.onNodeWithText("В проверочной версии платного сброса нет — используйте код восстановления").assertExists()
        assertTrue(Zamok.est(ctx))
        assertEquals(emptyList<String>(), Nastroyki.platnyeSbrosy(ctx))
    }
}
