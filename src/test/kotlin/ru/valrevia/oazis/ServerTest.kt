/*
 * Runs a local Server over a temporary folder and stores its address in the server preference.
 * Tests then check updates, the razvedka upload, feedback and access codes against the JSON files
 * the server saves. Obnovlenie keeps static state that is reset before each test, and zhdat drains
 * the main looper on every poll so results posted from background work become visible.
 */
package ru.valrevia.oazis

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject
import org.junit.After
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
import ru.valrevia.server.Server

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var papka: Path
    private lateinit var server: Server

    @Before fun start() {
        sbrosit()
        vvodnayaProydena()
        Obnovlenie.novye = emptyList()
        Obnovlenie.sostoyanie = ""
        papka = Files.createTempDirectory("server")
        // The stored address comes from the running server, not from the port argument.
        server = Server(papka, 0).start()
        prefs().edit().putString("server", server.adres()).commit()
    }

    @After fun stop() = server.stop()

    /**
     * Returns an empty list when the server has not yet created its posts folder; otherwise it
     * returns the files in name order.
     */
    private fun posty(): List<JSONObject> = if (!Files.isDirectory(server.posts())) emptyList()
        else Files.list(server.posts()).sorted().map { JSONObject(Files.readString(it)) }.toList()

    private fun zhdat(uslovie: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); uslovie() }

    @Test fun obnovlenieSkachivaetsyaIOtkryvaetUstanovshchik() {
        // Versions are listed out of order; 1.17 is expected as the newest, 1.16 and 1.17 are
        // counted as new, and 1.15 is not shown.
        Files.writeString(papka.resolve("istoriya-versiy.json"), """{"versii":[
            {"kod":27,"imya":"1.15","fayl":"oazis-27.apk","chto":["старое"]},
            {"kod":29,"imya":"1.17","fayl":"oazis-29.apk","chto":["цели"]},
            {"kod":28,"imya":"1.16","fayl":"oazis-28.apk","chto":["привычки"]}]}""")
        // The payload is four bytes, which is checked later through the length of the downloaded
        // file.
        Files.write(papka.resolve("oazis-29.apk"), byteArrayOf(80, 75, 3, 4))
        val a = zapustit().get()
        zhdat { "Обновление: 1.17 · новых версий: 2" in compose.teksty() }
        compose.onNodeWithText("• 1.16: привычки").assertExists()
        compose.onNodeWithText("• 1.15: старое").assertDoesNotExist()
        compose.nazhat("Обновить")
        var ustanovshchik: Intent? = null
        zhdat {
            // Started intents are drained on each poll until the ACTION_VIEW intent for the
            // installer appears.
            ustanovshchik = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            ustanovshchik != null
        }
        assertEquals("application/vnd.android.package-archive", ustanovshchik!!.type)
        // The package is offered through the app's own file authority, from obnovleniya/oazis.apk
        // under the cache folder.
        assertEquals("ru.valrevia.oazis.fayly", ustanovshchik!!.data!!.authority)
        assertEquals(4L, java.io.File(ctx.cacheDir, "obnovleniya/oazis.apk").length())
    }

    @Test fun bezServeraObnovleniyaNeProverit() {
        // With the server stopped before the check, the state must turn into the failure message.
        server.stop()
        Obnovlenie.proverit(ctx)
        zhdat { Obnovlenie.sostoyanie.startsWith("Не удалось проверить обновления: ") }
    }

    @Test fun razvedkaUkhoditNaServerOdinRaz() {
        // Two lines are in the razvedka file: one send posts them once with the installation id,
        // and a second send finds nothing new.
        Storozh.faylRazvedki(ctx).writeText("a: post_header\nb: reel_player\n")
        zapustit()
        compose.nazhat("Отправить сейчас")
        zhdat { ShadowToast.getTextOfLatestToast() == "Разведка отправлена: строк 2" }
        val post = posty().single()
        assertEquals(Svyaz.idUstanovki(ctx), post.getString("id"))
        assertEquals("a: post_header\nb: reel_player\n", post.getString("zapisi"))
        compose.nazhat("Отправить сейчас")
        zhdat { ShadowToast.getTextOfLatestToast() == "Разведка: отправлять нечего" }
        // Once the server stops, a newly added line makes the third send fail with an error toast.
        server.stop()
        Storozh.faylRazvedki(ctx).appendText("c: tab_messages\n")
        compose.nazhat("Отправить сейчас")
        zhdat { ShadowToast.getTextOfLatestToast().startsWith("Разведку не отправить: ") }
    }

    @Test fun obratnayaSvyazUkhoditNaServer() {
        zapustit()
        compose.nazhat("✉️ Написать разработчикам")
        // Sending with empty text is refused on screen, and nothing reaches the server.
        compose.nazhat("Отправить")
        compose.onNodeWithText("Напишите текст сообщения").assertExists()
        assertTrue(posty().isEmpty())
        compose.nazhat("○ Ключ доверия")
        compose.vvesti("Текст", "Не работает ключ")
        compose.vvesti("Как с вами связаться (необязательно)", "t.me/anna")
        compose.nazhat("Отправить")
        zhdat { "Спасибо! Сообщение отправлено." in compose.teksty() }
        val post = posty().single()
        assertEquals("Ключ доверия", post.getString("razdel"))
        assertEquals("Не работает ключ", post.getString("tekst"))
        assertEquals("t.me/anna", post.getString("kontakt"))
    }

    @Test fun kodDostupaServerOtklonyaet() {
        zapustit()
        compose.vvesti("Код доступа", "OAZIS-2026")
        compose.nazhat("Проверить код")
        zhdat { "Код не подошёл" in compose.teksty() }
        // The rejected code still reaches the server exactly as typed, and the subscription stays
        // inactive.
        assertEquals("OAZIS-2026", posty().single().getString("kod"))
        assertFalse(Podpiska.aktivna(ctx))
    }
}
