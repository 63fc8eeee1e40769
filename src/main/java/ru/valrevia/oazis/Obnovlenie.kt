/*
 * Checks a version history JSON on the server for entries with a code above 27 and offers to
 * download and install the newest APK. Knopka starts proverit, which fetches the file on a worker
 * thread through zapros, keeps and sorts the newer entries, and posts them to the main thread.
 * Once novye is non-empty, Knopka recomposes into a card whose button calls skachatIPostavit. That
 * method downloads the APK into the cache and opens the system installer. The two Compose state
 * fields novye and sostoyanie are shared by all of these and are written only on the main thread.
 */
package ru.valrevia.oazis

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Самообновление: приложение само проверяет файл-историю версий на сервере
// и предлагает скачать новый APK.
//
// Файл-история (versii): { "versii": [ {kod, imya, fayl, chto[]}, ... ] }
object Obnovlenie {

    /**
     * Fields match the JSON keys kod, imya, fayl and chto; chto holds the change lines and is
     * empty when the key is absent.
     */
    data class Versiya(val kod: Int, val imya: String, val fayl: String, val chto: List<String>)

    // Список версий с кодом больше 27, по возрастанию кода
    var novye by mutableStateOf<List<Versiya>>(emptyList())
    /**
     * An empty string means no status, and Knopka then hides the status line.
     */
    var sostoyanie by mutableStateOf("")   // что сейчас происходит

    /**
     * Worker threads post their state writes through this handler so Compose state changes on the
     * main thread.
     */
    private val glavnyy = Handler(Looper.getMainLooper())

    // Проверить наличие обновлений в фоне (без блокировки экрана).
    fun proverit(c: Context) {
        /**
         * Android forbids network access on the main thread, so the fetch and parse run on a new
         * thread.
         */
        Thread {
            try {
                // The file name is appended straight to Svyaz.adres(c), with no separator added.
                val json = zapros(Svyaz.adres(c) + "istoriya-versiy.json")
                // A missing "versii" key throws JSONException, which goes to the catch below and
                // leaves novye unchanged.
                val massiv = JSONObject(json).getJSONArray("versii")
                val spisok = ArrayList<Versiya>()
                for (i in 0 until massiv.length()) {
                    val v = massiv.getJSONObject(i)
                    // A missing or non-numeric kod in any entry aborts the whole check, not just
                    // that entry.
                    val kod = v.getInt("kod")
                    if (kod > 27) {      // только версии новее 27-й
                        // When chto is absent, ch is null, the list length is 0 and the lambda
                        // never runs, so ch!! is never reached on null.
                        val ch = v.optJSONArray("chto")
                        spisok.add(Versiya(
                            kod, v.getString("imya"), v.getString("fayl"),
                            List(ch?.length() ?: 0) { j -> ch!!.getString(j) }))
                    }
                }
                // Knopka relies on this ascending order. For example, codes 30, 28, 29 become 28,
                // 29, 30, so last() is 30.
                spisok.sortBy { it.kod }
                // A successful check clears any earlier error and replaces the list, possibly with
                // an empty one.
                glavnyy.post { novye = spisok; sostoyanie = "" }
            } catch (e: Exception) {
                // If e.message is null, the text shows "null".
                glavnyy.post { sostoyanie = "Не удалось проверить обновления: ${e.message}" }
            }
        }.start()
    }

    // Фоновая проверка пока ничего не делает.
    fun proveritVFone(c: Context) {
    }

    // Планирование фоновой проверки пока ничего не делает.
    fun zaplanirovat(c: Context) {
    }

    private fun zapros(adres: String): String {
        val pot = URL(adres).openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds, so 15 seconds each.
        pot.connectTimeout = 15000; pot.readTimeout = 15000
        // HttpURLConnection throws IOException on an error status, so an error page never reaches
        // the JSON parser.
        return pot.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    // Скачать APK с сервера во временную папку и открыть установщик Android.
    private fun skachatIPostavit(c: Context, v: Versiya) {
        // Runs on the caller's thread, which is the main thread when called from the button's
        // onClick.
        sostoyanie = "Качаю ${v.imya}…"
        Thread {
            try {
                val papka = File(c.cacheDir, "obnovleniya").apply { mkdirs() }
                // The fixed name means each download overwrites the previous APK.
                val fajl = File(papka, "oazis.apk")
                val pot = URL(Svyaz.adres(c) + v.fayl)
                    .openConnection() as HttpURLConnection
                // The read timeout is longer (60 s) than for the JSON fetch.
                pot.connectTimeout = 15000; pot.readTimeout = 60000
                // use closes both streams even if the copy fails partway.
                pot.inputStream.use { vhod -> fajl.outputStream().use { vhod.copyTo(it) } }

                // getUriForFile throws IllegalArgumentException if the file is outside the paths
                // configured for this authority; the catch below reports it.
                val adres = FileProvider.getUriForFile(
                    c, "ru.valrevia.oazis.fayly", fajl)
                glavnyy.post {
                    sostoyanie = ""
                    // NEW_TASK allows starting from a non-Activity context, and the read grant
                    // lets the installer open the content URI.
                    c.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(adres, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } catch (e: Exception) {
                glavnyy.post { sostoyanie = "Ошибка скачивания: ${e.message}" }
            }
        }.start()
    }

    // Верхняя область пока ничего не показывает.
    @Composable
    fun Verh(c: Context) {
    }

    // Карточка с новыми версиями и кнопкой обновления, если они есть,
    // иначе кнопка проверки; ниже — текущее состояние.
    @Composable
    fun Knopka(c: Context) {
        // Reading the novye state here makes the composable redraw when proverit posts its result.
        if (novye.isNotEmpty()) {
            val s = novye.last()
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFFE3F2FD))
            ) {
                Column(Modifier.padding(16.dp)) {
                    // For example, with codes 28, 29 and 30 this shows the name of version 30 and
                    // a count of 3.
                    Text("Обновление: ${s.imya} · новых версий: ${novye.size}",
                        fontWeight = FontWeight.Bold)
                    // Lists the newest version first; versions with an empty chto add no lines.
                    novye.reversed().forEach { v ->
                        v.chto.forEach { ch -> Text("• ${v.imya}: $ch", fontSize = 13.sp) }
                    }
                    // Only the newest version s is downloaded.
                    Button(onClick = { skachatIPostavit(c, s) }) {
                        Text("Обновить")
                    }
                }
            }
        } else {
            Button(onClick = { proverit(c) }) {
                Text("Проверить обновления")
            }
        }
        // The status line appears under either branch.
        if (sostoyanie.isNotEmpty())
            Text(sostoyanie, fontSize = 13.sp, color = Color.Gray)
    }
}
