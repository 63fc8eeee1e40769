package ru.valrevia.oazis

import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class GlavnayaActivity : ComponentActivity() {

    /**
     * Only changes of this value matter. It is bumped on resume, in Podpiska.obnovit's callback
     * and when the habits or goals screen closes.
     */
    private var obnovit by mutableIntStateOf(0)
    /**
     * Screen flags are Compose state, so setting them in onNewIntent recomposes Ekran. They are
     * plain fields, not saved to the Bundle, so a recreated activity starts on the main screen.
     */
    private var ekranVybora by mutableStateOf(false)
    private var ekranAnkety by mutableStateOf(false)
    private var ekranKlyucha by mutableStateOf(false)
    private var ekranPrivychek by mutableStateOf(false)
    private var ekranCelej by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Разрешение на распознавание активности.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissions(
                arrayOf("android.permission.ACTIVITY_RECOGNITION"),
                1
            )
        }
        Obnovlenie.proverit(this)
        Obnovlenie.zaplanirovat(this)
        Prilozheniya.predvybor(this)
        Nastroyki.pervyyZapusk(this)
        Proverka.zaplanirovat(this)
        Proverka.zaplanirovat(this)
        Otzyv.zapusk(this)
        // Перенос привычек и постановка их напоминаний — в фоне.
        Thread {
            PrivychkiPereezd.zabrat(this)
            PrivychkiNapominaniya.postavitVse(this)
        }.start()
        // Экстра «ekran» сразу открывает нужный экран (привычки или цели).
        if (intent?.getStringExtra("ekran") == "privychki") {
            ekranPrivychek = true
        }
        if (intent?.getStringExtra("ekran") == "celi") {
            ekranCelej = true
        }
        Thread { CeliNapominaniya.postavitVse(this) }.start()
        // Возврат по ссылке oazispay:// — отдельной обработки нет.
        if (savedInstanceState == null && intent?.data?.scheme == "oazispay") {
        }
        setContent {
            OazisTema {
                Ekran()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        obnovit++ // вернулись в приложение — перечитать состояние
        Otzyv.poprobovat(this)
        Podpiska.obnovit(this) { obnovit++ }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new extras, not the launch
        // ones.
        setIntent(intent)
        if (intent.getStringExtra("ekran") == "privychki") {
            ekranPrivychek = true
        }
        if (intent.getStringExtra("ekran") == "celi") {
            ekranCelej = true
        }
    }

    // Служба доступности включена в настройках или уже запущена.
    private fun storozhVklyuchen(): Boolean {
        val vklyucheno = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""
        // The setting is a colon-separated list of "package/class" entries, so this matches any
        // service of this package. A null setting counts as none enabled.
        return vklyucheno.contains("${packageName}/") || Storozh.ekzemplyar != null
    }

    @Composable
    fun Ekran() {
        // Read once and remembered, so the obnovit bumps do not re-read it. Only the questionnaire
        // callback sets it.
        var anketa by remember { mutableStateOf(Nastroyki.anketaProydena(this)) }
        if (!anketa || ekranAnkety) {
            EkranAnkety(this) {
                anketa = true
                ekranAnkety = false
            }
            // Returning here hides every other screen until the questionnaire is done or closed.
            return
        }
        when {
            ekranVybora -> VyborPrilozheniy { ekranVybora = false }
            ekranPrivychek -> EkranPrivychek { ekranPrivychek = false; obnovit++ }
            ekranCelej -> EkranCelej { ekranCelej = false; obnovit++ }
            ekranKlyucha -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())
            ) {
                UstanovkaKlyucha(this@GlavnayaActivity) {
                    ekranKlyucha = false
                    Zamok.setOtkrytoDo(0L)
                }
                TextButton(onClick = { ekranKlyucha = false }) { Text(T.NAZAD) }
            }
            else -> Glavnyy()
        }
    }
}
