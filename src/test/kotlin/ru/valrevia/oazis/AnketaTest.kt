package ru.valrevia.oazis

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnketaTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
    }

    @Test fun anketaOSebeSokhranyaetOtvetyIDaetMotivaciyu() {
        zapustit()
        compose.nazhat("Пройти")
        repeat(2) { compose.nazhat("Дальше") }
        compose.onNodeWithText("О чём ты мечтаешь?").assertExists()
        compose.vvesti("", "дом у моря")
        repeat(5) { compose.nazhat("Дальше") }
        compose.nazhat("Вечером")
        compose.nazhat("Перед сном")
        compose.nazhat("Дальше")
        compose.nazhat("Усталость")
        repeat(3) { compose.nazhat("Дальше") }
        compose.nazhat("Готово")
        assertEquals("дом у моря", Nastroyki.otvet(ctx, "mechta"))
        assertEquals("Вечером, Перед сном", Nastroyki.otvet(ctx, "kogda"))
        assertEquals("Усталость", Nastroyki.otvet(ctx, "chuvstvo"))
        compose.onNodeWithText("Пересдать анкету «О себе»").assertExists()
        val fraza = Anketa.motivaciya(ctx)
        assertTrue(fraza, "дом у моря" in fraza || "усталость" in fraza)
    }

    @Test fun tonTreneraZvuchitNaEkraneTyagi() {
        Nastroyki.setTon(ctx, "trener")
        val a = Robolectric.buildActivity(TyagaActivity::class.java,
            Intent(ctx, TyagaActivity::class.java).putExtra("paket", "com.example")).setup().get()
        compose.onNodeWithText(a.fraza("trener")).assertExists()
        compose.onNodeWithText("«Хочу высыпаться»").assertExists()
    }
}
