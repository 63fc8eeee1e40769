/*
 * Opens TyagaActivity with the extras Storozh sends, "paket" and "celikom", and taps through its
 * Compose screens with nazhat and vvesti. createEmptyComposeRule launches nothing, so each test
 * builds the activity with Robolectric and the rule finds its composition. Results are read from
 * the Nastroyki counters and allowed time, from whether the activity is finishing, or from the
 * intents it started.
 */
package ru.valrevia.oazis

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class TyagaTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() = sbrosit()

    /** Экран тяги с интентом, какой шлёт сторож. */
    private fun tyaga(paket: String = "com.example.igra", celikom: Boolean = true): TyagaActivity =
        Robolectric.buildActivity(TyagaActivity::class.java, Intent(ctx, TyagaActivity::class.java)
            .putExtra("paket", paket).putExtra("celikom", celikom)).setup().get()

    /**
     * Opening the screen alone must count one attempt. After the reason and the breathing option,
     * 61 seconds must leave between 1 ms and 5 minutes allowed and the activity finishing.
     */
    @Test fun dykhanieDaetPyatMinut() {
        val a = tyaga()
        assertEquals(1, Nastroyki.popytokSegodnya(ctx))
        compose.onNodeWithText("Зачем пришёл(ла)?").assertExists()
        compose.nazhat("Скучно")
        compose.nazhat("Подышать минуту → 5 минут")
        // advanceTimeBy moves only the Compose test clock, and here that clock is what ends the
        // breathing minute.
        compose.mainClock.advanceTimeBy(61_000)
        compose.waitForIdle()
        assertTrue(Nastroyki.seychasRazresheno(ctx))
        assertTrue(Nastroyki.ostalosRazresheno(ctx) in 1..5 * 60_000L)
        assertTrue(a.isFinishing)
    }

    @Test fun ukhodSchitaetsyaIVedyotDomoy() {
        val a = tyaga()
        compose.nazhat("Просто привычка")
        compose.nazhat("Не надо, ухожу 💪")
        assertEquals(1, Nastroyki.ustoyalSegodnya(ctx))
        assertTrue(shadowOf(a).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(Nastroyki.seychasRazresheno(ctx))
    }

    @Test fun poDeluLentaProstoVozvrashchaetsya() {
        val a = tyaga(celikom = false)
        compose.nazhat("По делу — ответить на сообщение")
        assertTrue(a.isFinishing)
        assertFalse(Nastroyki.seychasRazresheno(ctx))
    }

    @Test fun poDeluZakrytomuCelikomMinimalnoeRazreshenie() {
        tyaga(celikom = true)
        compose.nazhat("По делу — ответить на сообщение")
        assertTrue(Nastroyki.ostalosRazresheno(ctx) in 1..5 * 60_000L)
    }

    /**
     * With true as the last argument to Zamok.postavit, the breathing option must be absent. Only
     * the password 4321 then grants 10 to 15 minutes.
     */
    @Test fun strogiyRezhimOtkryvaetTolkoKhranitel() {
        Zamok.postavit(ctx, "4321", "мама", true)
        tyaga()
        compose.nazhat("Скучно")
        compose.onNodeWithText("Подышать минуту → 5 минут").assertDoesNotExist()
        compose.vvesti("Пароль или код восстановления", "4321")
        compose.nazhat("Открыть")
        assertTrue(Nastroyki.ostalosRazresheno(ctx) in 10 * 60_000L..15 * 60_000L)
    }

    /**
     * The intents the service really started are reused. The second reaches the running activity
     * through newIntent, and the activity must retitle itself with the second app's name and count
     * a second attempt.
     */
    @Test fun novyyIntentStorozhaDaetEkranSvoegoPrilozheniya() {
        ustanovit("com.example.vtoraya", "Вторая")
        Nastroyki.setCelye(ctx, setOf("com.example.igra", "com.example.vtoraya"))
        val storozh = Robolectric.setupService(Storozh::class.java)
        val storozhOtkryl = { p: String ->
            storozh.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = p })
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        val ekran = Robolectric.buildActivity(TyagaActivity::class.java, storozhOtkryl("com.example.igra")).setup()
        ekran.newIntent(storozhOtkryl("com.example.vtoraya"))
        compose.onNodeWithText("🌴 Вторая закрыта").assertExists()
        assertEquals(2, Nastroyki.popytokSegodnya(ctx))
    }

    /**
     * The step sensor is registered before the screen opens so the activity can find it. Readings
     * 1000 and 1299 must show 299 of 300 steps, so the first reading is the baseline. At 1300 the
     * count reaches 300 and must grant 5 to 10 minutes.
     */
    @Test fun shagiSchitayutsyaDatchikom() {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val datchik = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sm).addSensor(datchik)
        tyaga()
        compose.nazhat("Скучно")
        compose.nazhat("Пройти 300 шагов → 10 минут")
        for (v in listOf(1000f, 1299f)) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(datchik).setValues(floatArrayOf(v)).build())
            // waitForIdle after each event lets the screen recompose before its text is checked.
            compose.waitForIdle()
        }
        compose.onNodeWithText("🚶 299 из 300 шагов").assertExists()
        assertFalse(Nastroyki.seychasRazresheno(ctx))
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(datchik).setValues(floatArrayOf(1300f)).build())
        compose.waitForIdle()
        assertTrue(Nastroyki.ostalosRazresheno(ctx) in 5 * 60_000L..10 * 60_000L)
    }
}
