/*
 * Hosts the app's single Compose activity: onCreate runs a chain of startup and scheduling calls,
 * requests activity-recognition permission on API 29+, and turns an "ekran" intent extra into a
 * flag that opens a sub-screen. Ekran reads the activity's boolean state flags to pick which
 * screen to draw, and child screens clear their own flag through a callback. The obnovit counter
 * is bumped in onResume and after purchases, which invalidates every remember(obnovit) block so
 * values such as service status or Zamok openness are read again. Options that loosen protection
 * are shown or enabled only while Zamok.mozhnoOslablyat allows it, while tightening stays
 * available at all times.
 */
package ru.valrevia.oazis

import android.Manifest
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import android.widget.Toast
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import java.io.File
import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.MutableIntState

/**
 * Activity-level Compose state lives in fields rather than inside composables, so onNewIntent,
 * onResume and nested composables can all change it. Writing any of these fields recomposes the
 * UI.
 */
class GlavnayaActivity : ComponentActivity() {

    /**
     * Refresh counter that is only ever incremented. Its value has no meaning; each change forces
     * blocks keyed by remember(obnovit) to recompute.
     */
    private var obnovit by mutableIntStateOf(0)
    /**
     * Screen flags checked in order by Ekran. When several are true at once, the first match in
     * its when block wins, and the others take effect after it is cleared.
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
            // The result is not handled here, and the request code 1 is not checked anywhere in
            // this class.
            requestPermissions(
                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                1
            )
        }
        // These startup calls run on the main thread before setContent, so the UI only appears
        // after they return.
        Obnovlenie.proverit(this)
        Obnovlenie.zaplanirovat(this)
        Prilozheniya.predvybor(this)
        Nastroyki.pervyyZapusk(this)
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
        // A separate background thread, independent of the one above. Its order relative to that
        // thread is not fixed.
        Thread { CeliNapominaniya.postavitVse(this) }.start()
        // OazisTema wraps the whole tree. Ekran decides which screen is inside it.
        setContent {
            OazisTema {
                Ekran()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Any composable keyed on obnovit (service status, Zamok openness, Cepochka text, the
        // status in Dela) is read again after the user returns, for example from system settings.
        obnovit++ // вернулись в приложение — перечитать состояние
        Otzyv.poprobovat(this)
        // The callback bumps obnovit again once Podpiska finishes, so the access banner in Glavnyy
        // reflects the refreshed state.
        Podpiska.obnovit(this) { obnovit++ }
    }

    /**
     * Called when the activity is already running and gets a new intent. Setting the flags here
     * switches the visible screen without restarting.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent so later reads of the intent property see this one,
        // not the launch intent.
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
        // The system setting is a string of enabled accessibility component names. A null value is
        // turned into an empty string, so the check then depends only on Storozh.ekzemplyar.
        val vklyucheno = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""
        // The match is on the "package/" prefix, so any enabled component from this package
        // counts. A live Storozh.ekzemplyar also counts even if the setting has not been updated
        // yet.
        return vklyucheno.contains("${packageName}/") || Storozh.ekzemplyar != null
    }

    /**
     * Screen router. The questionnaire takes priority over every other screen. After it, the flags
     * are tested in the order shown, and when none is set, Glavnyy is drawn.
     */
    @Composable
    fun Ekran() {
        // Read once from Nastroyki when Ekran first enters composition. After that it only changes
        // locally, when the EkranAnkety callback sets it to true.
        var anketa by remember { mutableStateOf(Nastroyki.anketaProydena(this)) }
        // The questionnaire is shown on first run (anketa false) or when re-opened on request
        // (ekranAnkety true). Finishing clears both conditions.
        if (!anketa || ekranAnkety) {
            EkranAnkety(this) {
                anketa = true
                ekranAnkety = false
            }
            // The early return skips the when block, so no other screen is composed underneath the
            // questionnaire.
            return
        }
        when {
            // Example: an intent that set both ekranPrivychek and ekranCelej would show
            // EkranPrivychek first; closing it clears that flag, and EkranCelej appears next.
            ekranVybora -> VyborPrilozheniy { ekranVybora = false }
            // Closing these screens also bumps obnovit, so strips on the main screen that take
            // obnovit re-read their data.
            ekranPrivychek -> EkranPrivychek { ekranPrivychek = false; obnovit++ }
            ekranCelej -> EkranCelej { ekranCelej = false; obnovit++ }
            ekranKlyucha -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())
            ) {
                // After UstanovkaKlyucha reports success, otkrytoDo is reset to 0, which ends any
                // timed open period on Zamok set earlier in Glavnyy.
                UstanovkaKlyucha(this@GlavnayaActivity) {
                    ekranKlyucha = false
                    Zamok.otkrytoDo = 0L
                }
                // Leaving by this button only clears the flag and does not touch Zamok.otkrytoDo.
                TextButton(onClick = { ekranKlyucha = false }) { Text(T.NAZAD) }
            }
            else -> Glavnyy()
        }
    }


    // Intro questionnaire: stores the user's reason and the coach tone, then calls gotovo.
    @Composable
    fun Anketa(gotovo: () -> Unit) {
        // Both values start fresh each time Anketa enters composition. ton defaults to the "drug"
        // code.
        var zachem by remember { mutableStateOf("") }
        var ton by remember { mutableStateOf("drug") }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "🌴 Оазис",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                "Ленты закрыты — сообщения работают.",
                color = Color.Gray
            )

            Spacer(Modifier.height(24.dp))

            Text("Зачем тебе это? Своими словами:", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = zachem,
                onValueChange = { zachem = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Зачем тебе это?") }
            )

            Spacer(Modifier.height(8.dp))
            Text(
                "Эта фраза будет перед тобой каждый раз, когда потянет в ленту.",
                color = Color.Gray,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(24.dp))

            Text("Какой тренер тебе нужен?", fontWeight = FontWeight.SemiBold)
            // Each pair maps the stored code to its label. Only the code is kept in ton and saved.
            val tony = listOf(
                "drug" to "Дружеский",
                "trener" to "Строгий тренер",
                "spokoyno" to "Спокойный"
            )
            tony.forEach { (kod, podpis) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = ton == kod,
                        onClick = { ton = kod }
                    )
                    Text(podpis)
                }
            }

            Spacer(Modifier.height(24.dp))

            // The three saves run before gotovo, so the caller can rely on the stored answers and
            // the done flag already being written.
            Button(
                onClick = {
                    Nastroyki.setZachem(this@GlavnayaActivity, zachem)
                    Nastroyki.setTon(this@GlavnayaActivity, ton)
                    Nastroyki.setAnketaProydena(this@GlavnayaActivity)
                    gotovo()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = zachem.isNotBlank()
            ) {
                Text("Погнали")
            }
        }
    }


    /**
     * Main screen. It reads settings from Nastroyki and Zamok and shows the subscription banner,
     * status, Zamok controls, linked-app sections, mode and app choices (only while open), daily
     * counters and debug tools. Values in plain remember are read once; those keyed by obnovit are
     * read again on each refresh.
     */
    @Composable
    fun Glavnyy() {
        val kontekst = this
        // rezhim, zakrytye and razvedka are loaded once, then updated locally alongside each
        // Nastroyki write, so the UI does not re-read storage on every recomposition.
        var rezhim by remember { mutableStateOf(Nastroyki.rezhim(kontekst)) }
        var zakrytye by remember { mutableStateOf(Nastroyki.zakrytye(kontekst)) }
        var razvedka by remember { mutableStateOf(Nastroyki.razvedka(kontekst)) }
        // Recomputed only when obnovit changes, for example in onResume after the user comes back
        // from the accessibility settings.
        val storozhPokazat = remember(obnovit) { storozhVklyuchen() }
        // Настройки открыты, пока ключ позволяет их ослаблять.
        var otkryto by remember(obnovit) { mutableStateOf(Zamok.mozhnoOslablyat(kontekst)) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
        ) {

            Obnovlenie.Verh(kontekst)
            // The banner is shown only while Podpiska.dostup is false. The check runs on every
            // recomposition, and the obnovit bumps in the callbacks trigger that recomposition.
            if (!Podpiska.dostup(kontekst)) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE)),
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                ) {
                    // Local to the banner, so it resets if the banner leaves composition (for
                    // example once access returns).
                    var kodPokazan by remember { mutableStateOf(false) }
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            "⏸ Защита на паузе",
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFB71C1C)
                        )
                        Text(
                            "5 бесплатных дней закончились. Ленты снова открыты — оформите подписку, и Оазис продолжит работу.",
                            fontSize = 13.sp,
                        )
                        Row(verticalAlignment = Alignment.Top) {
                            // The two buttons differ only in the product id passed to
                            // Podpiska.kupit. Both show the returned message and bump obnovit so
                            // dostup is checked again.
                            Button(
                                onClick = {
                                    Podpiska.kupit(kontekst, "oazis_mesyac") { soobshhenie ->
                                        Toast.makeText(kontekst, soobshhenie, Toast.LENGTH_LONG).show()
                                        obnovit++
                                    }
                                }
                            ) {
                                Text("Месяц — 299 ₽")
                            }
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(
                                onClick = {
                                    Podpiska.kupit(kontekst, "oazis_god") { soobshhenie ->
                                        Toast.makeText(kontekst, soobshhenie, Toast.LENGTH_LONG).show()
                                        obnovit++
                                    }
                                }
                            ) { Text("Год — 1990 ₽") }
                        }

                        Row(verticalAlignment = Alignment.Top) {
                            TextButton(
                                onClick = {
                                    Toast.makeText(kontekst, "Проверяю оплату…", Toast.LENGTH_SHORT).show()
                                    Podpiska.dozhdatsyaPodpiski(kontekst, { res ->
                                        Toast.makeText(kontekst, res, Toast.LENGTH_LONG).show()
                                        obnovit++
                                    }, 7)
                                }
                            ) { Text("Я уже оплатил") }

                            TextButton(
                                onClick = { Podpiska.perezapustit(kontekst) },
                            ) { Text("Перезапустить") }
                        }

                        TextButton(
                            onClick = { kodPokazan = !kodPokazan },
                        ) { Text(if (kodPokazan) "Скрыть код" else "У меня есть код") }
                        // The same BlokKodaDostupa is also drawn near the bottom of the screen, so
                        // while this banner is visible with the code expanded, it appears twice.
                        if (kodPokazan) BlokKodaDostupa()
                    }
                }
            }
            // The zachem text saved in the questionnaire and today's attempt count are read fresh
            // on each recomposition.
            Shapka(Nastroyki.zachem(kontekst), Nastroyki.popytokSegodnya(kontekst))

            val cepochka = remember(obnovit) { Cepochka.podpis(kontekst) }
            Text(cepochka, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Each string returned by platnyeSbrosy gets its own card, and an empty list draws
            // nothing. These cards are shown regardless of whether otkryto is set.
            Nastroyki.platnyeSbrosy(kontekst).forEach { stroka ->
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))) {
                    Text(stroka)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Both branches open the same questionnaire via ekranAnkety; only the prompt differs
            // depending on whether anketa2 is already done.
            if (!Nastroyki.anketa2(kontekst)) {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9))) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Расскажи о себе — 12 вопросов, 3 минуты", fontWeight = FontWeight.Bold)
                        Text("Мечты, цели, ради кого. Из ответов Оазис соберёт твои личные мотивации.", fontSize = 13.sp)
                        Button(onClick = { ekranAnkety = true }) { Text("Пройти") }
                    }
                }
            } else {
                TextButton(onClick = { ekranAnkety = true }) { Text("Пересдать анкету «О себе»") }
            }
            Spacer(Modifier.height(8.dp))
            // Based on storozhPokazat, so the status switches only after an obnovit bump
            // (onResume), not the instant the user flips the setting.
            if (!storozhPokazat) {
                EkranVklyucheniya(kontekst)
            } else {
                Text(
                    "✅ Защита работает — ленты закрываются",
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(Modifier.height(8.dp))
            EkranProverki(kontekst)
            Spacer(Modifier.height(16.dp))

            Text("🔐 Ключ доверия", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Without a key, a button opens UstanovkaKlyucha through the ekranKlyucha flag. With a
            // key, the holder name and strict-mode note come from Nastroyki.
            if (!Zamok.est(kontekst)) {
                Text(
                    "Дай телефон тому, кому доверяешь (жене, мужу, маме): он поставит пароль — и снять ограничения сможет только он.",
                    fontSize = 13.sp
                )
                Button(onClick = { ekranKlyucha = true }) { Text("Поставить ключ доверия") }
            } else {
                Text(
                    "Ключ у: " + Nastroyki.zamokKhranitel(kontekst)
                            + if (Nastroyki.zamokStrogo(kontekst)) " · строгий режим" else "",
                    color = Color(0xFF2E7D32)
                )
                // The close and remove controls appear only while the settings are open. Otherwise
                // the locked card further down offers PIN entry instead.
                if (otkryto) {
                    // The confirmation state is local and resets if this block leaves composition,
                    // so a half-started removal does not survive closing the settings.
                    var podtverditSnyatie by remember { mutableStateOf(false) }
                    Row(verticalAlignment = Alignment.Top) {
                        // Setting otkrytoDo to 0 ends the timed window, but otkryto is then
                        // re-asked from Zamok rather than forced false, since mozhnoOslablyat can
                        // still be true for other reasons.
                        TextButton(onClick = {
                            Zamok.otkrytoDo = 0L
                            otkryto = Zamok.mozhnoOslablyat(kontekst)
                        }) {
                            Text("Закрыть настройки")
                        }
                        if (!podtverditSnyatie) {
                            // Снятие ключа требует подтверждения вторым нажатием.
                            OutlinedButton(onClick = { podtverditSnyatie = true }) {
                                Text("Снять ключ")
                            }
                        } else {
                            // Second step of removal. otkryto is set to true directly, and
                            // podtverditSnyatie is reset so the button returns to its first state.
                            Button(
                                onClick = {
                                    Zamok.snyat(kontekst)
                                    otkryto = true
                                    podtverditSnyatie = false
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))
                            ) { Text("Да, снять ключ") }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Both sections receive otkryto so they can allow turning options on at any time while
            // blocking turning them off.
            SvyazSDelami(kontekst, otkryto)
            Spacer(Modifier.height(16.dp))
            PauzaPokupok(kontekst, otkryto)
            Spacer(Modifier.height(16.dp))
            // The strips get obnovit so they can refresh after returning from their full screens,
            // which bump it on close.
            PolosaPrivychek(obnovit) { ekranPrivychek = true }
            Spacer(Modifier.height(12.dp))
            PolosaCelej(obnovit) { ekranCelej = true }

            // When closed, the card explains the lock and offers PIN entry. The mode radios, app
            // checkboxes and OknoIzmeneniy are not composed at all.
            if (!otkryto) {
                // Пока ключ закрыт, режим и список приложений скрыты.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1))
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("🔒 " + Zamok.kogdaOtkroetsya(kontekst), fontWeight = FontWeight.Bold)
                        Text(
                            "Режим, список приложений и выключение Оазиса сейчас скрыты. Усилить защиту можно всегда.",
                            fontSize = 13.sp
                        )
                        if (Zamok.est(kontekst)) {
                            // A correct PIN opens the settings for 10 minutes: 10 * 60_000 ms =
                            // 600,000 ms added to the current time. otkryto is also set to true
                            // directly so the UI opens right away.
                            VvodPina(
                                kontekst, "Хранитель: открыть настройки на 10 минут"
                            ) {
                                Zamok.otkrytoDo = System.currentTimeMillis() + 10 * 60_000L
                                otkryto = true
                            }
                        }
                        // The app picker is reachable even while locked. Inside it, unchecking an
                        // app is disabled unless Zamok allows loosening.
                        OutlinedButton(onClick = { ekranVybora = true }) { Text("Индивидуальный выбор приложений") }
                        if (Zamok.est(kontekst)) {
                            var zabylKod by remember { mutableStateOf(false) }
                            // Toggles the recovery help. It is shown only when a key exists.
                            TextButton(onClick = { zabylKod = !zabylKod }) { Text("Не помню код") }
                            if (zabylKod) {
                                Text(
                                    "1. Код восстановления (10 цифр, его показали хранителю при установке) — введите вместо пароля.",
                                    fontSize = 13.sp
                                )
                                Text(
                                    "2. Платный сброс — 1000 ₽. Ключ снимется, а на главном экране НАВСЕГДА останется отметка «сброс был платным» — хранитель её увидит.",
                                    fontSize = 13.sp
                                )
                                // 0 — только кнопка, дальше — карточки платного сброса
                                var rezhimZabytogo by remember { mutableIntStateOf(0) }
                                // Example: the value starts at 0 (button only), Продолжить sets 2,
                                // and any value other than 0 or 1 falls to the payment card; both
                                // Отмена and Назад return to 0.
                                when (rezhimZabytogo) {
                                    0 -> OutlinedButton(onClick = { rezhimZabytogo = 1 }) { Text("Платный сброс") }
                                    1 -> Card(
                                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))
                                    ) {
                                        Column(modifier = Modifier.padding(12.dp)) {
                                            Text("Сброс стоит 1000 ₽, отметка останется навсегда.", fontSize = 13.sp)
                                            Row {
                                                TextButton(onClick = { rezhimZabytogo = 0 }) { Text("Отмена") }
                                                Button(onClick = { rezhimZabytogo = 2 }) { Text("Продолжить") }
                                            }
                                        }
                                    }
                                    else -> Card(
                                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
                                    ) {
                                        Column(modifier = Modifier.padding(12.dp)) {
                                            Text("Платный сброс", fontWeight = FontWeight.Bold)
                                            // Filled from the kupitSbros callback. The text line
                                            // appears only once a non-empty answer has arrived.
                                            var otvetSbrosa by remember { mutableStateOf("") }
                                            Button(onClick = { Podpiska.kupitSbros(this@GlavnayaActivity) { otvetSbrosa = it } }) { Text("Оплатить 1000 ₽") }
                                            if (otvetSbrosa.isNotEmpty()) Text(otvetSbrosa, fontSize = 13.sp)
                                            TextButton(onClick = { rezhimZabytogo = 0 }) { Text("Назад") }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            } else {
                // Visible only while otkryto. Each choice updates local state and saves through
                // Nastroyki.setRezhim immediately, with no separate save step.
                Text("Режим", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                val variantyRezhima = listOf(
                    "vsegda" to "Всегда — ленты закрыты весь день",
                    "rabota" to "Работа — закрыты 9:00–18:00",
                    "son" to "Сон — закрыты 23:00–7:00",
                    "svoboda" to "Свобода — 30 минут лент в день",
                    "vykl" to "Выключено"
                )
                variantyRezhima.forEach { (znachenie, podpis) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = rezhim == znachenie,
                            onClick = {
                                rezhim = znachenie
                                Nastroyki.setRezhim(kontekst, znachenie)
                            }
                        )
                        Text(podpis)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text("Что закрываем", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // One checkbox per Lenty.PRAVILA entry. The set of closed keys is rebuilt with +
                // or − and saved at once, so the list on screen and the stored list stay the same.
                Lenty.PRAVILA.forEach { pr ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = zakrytye.contains(pr.klyuch),
                            onCheckedChange = { vkl ->
                                val novye = if (vkl) zakrytye + pr.klyuch else zakrytye - pr.klyuch
                                zakrytye = novye
                                Nastroyki.setZakrytye(kontekst, novye)
                            },
                        )
                        Text(pr.naimenovanie)
                    }
                }
                Text(
                    "Сообщения ВК и личные чаты Telegram не закрываются никогда. ВК с главной сам переходит в «Мессенджер».",
                    color = Color.Gray,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
                // Count of apps closed whole, read from Nastroyki.celye on each recomposition. It
                // changes after returning from VyborPrilozheniy.
                Text(
                    "Закрыты целиком: " + Nastroyki.celye(kontekst).size +
                            " приложений (Rutube, VK Видео, игры…)"
                )
                Button(onClick = { ekranVybora = true }) { Text("Закрыть целиком…") }
                Spacer(Modifier.height(16.dp))

                // The change-window controls are placed only inside the open branch, so they
                // cannot be edited while the settings are locked.
                OknoIzmeneniy()
                Spacer(Modifier.height(16.dp))
            }

            Text("Сегодня", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // These counters are read directly from Nastroyki during composition. They refresh
            // only when something else causes a recomposition.
            Text("Тянуло в ленту: ${Nastroyki.popytokSegodnya(kontekst)} раз")
            Text("Минут в лентах (по разрешению): ${Nastroyki.minutSegodnya(kontekst)}")
            Text("Устоял(а) — ушёл/ушла с экрана тяги: ${Nastroyki.ustoyalSegodnya(kontekst)} раз")
            Spacer(Modifier.height(16.dp))

            Text("Чтобы телефон не усыплял сторожа", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Huawei: Настройки → Батарея → Запуск приложений → Оазис → вручную, включить все три переключателя.", fontSize = 13.sp)
            Text("Xiaomi/POCO: Настройки → Приложения → Оазис → Контроль активности → Нет ограничений; Автозапуск — включить.", fontSize = 13.sp)
            // Opens the system list of battery-optimization exemptions. No result is read back.
            Button(onClick = {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }) { Text("Открыть настройки батареи") }

            Spacer(Modifier.height(16.dp))
            Text("Разведка (для настройки)", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Включи, открой ВК (лента, клипы, сообщения), YouTube (главная, Shorts), Telegram (чат и канал) — по 10 секунд. Записываются только имена элементов экрана и название выбранной вкладки, без переписки. Потом выключи.", fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Local state and storage are updated together. Only switching off sends the data
                // immediately; switching on starts recording with no upload.
                Switch(
                    checked = razvedka,
                    onCheckedChange = { vkl ->
                        razvedka = vkl
                        Nastroyki.setRazvedka(kontekst, vkl)
                        // При выключении записи сразу уходят на сервер.
                        if (!vkl) Otpravka.seychas(kontekst, true)
                    }
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (razvedka) "идёт запись" else "выключена")
            }
            Text("Записи уходят на сервер сами, раз в 2 минуты и при выключении.", color = Color(0xFF2E7D32), fontSize = 13.sp)
            // Sends with the same true flag as the switch-off path above.
            Button(onClick = { Otpravka.seychas(kontekst, true) }) { Text("Отправить сейчас") }
            // Copies the recorded file to the shared Downloads collection. See sokhranitRazvedku
            // for the empty and failure cases.
            Button(onClick = { sokhranitRazvedku(kontekst) }) { Text("Сохранить файл на телефон") }
            Spacer(Modifier.height(16.dp))

            EkranPodpiski(kontekst)
            BlokKodaDostupa()
            Spacer(Modifier.height(16.dp))
            KnopkaObratnoySvyazi()
            Spacer(Modifier.height(16.dp))
            // The version string is fixed text and is not read from the package.
            Text("Версия 1.15 (27) · тестовая", color = Color.Gray, fontSize = 13.sp)
            Obnovlenie.Knopka(kontekst)

        }
    }


    /**
     * A missing or zero-length file only shows the "empty" toast. Otherwise a new Downloads entry
     * is created and the whole file is copied into it.
     */
    private fun sokhranitRazvedku(c: Context) {
        val file: File = Storozh.faylRazvedki(c)
        if (file.exists() && file.length() != 0L) {
            // The name uses epoch seconds, so two saves within the same second get the same
            // display name.
            val s = "oazis-razvedka-" + System.currentTimeMillis() / 1000 + ".txt"
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, s)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            // insert returns null when the provider refuses the entry. That case shows a failure
            // toast and stops before anything is written.
            val uri = c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                Toast.makeText(c, "Не удалось сохранить", Toast.LENGTH_LONG).show()
                return
            }
            // The file is read fully into memory and written in one call. use closes the stream
            // even if the write throws.
            c.contentResolver.openOutputStream(uri)?.use { it.write(file.readBytes()) }
            Toast.makeText(
                c,
                "Сохранено в «Загрузки»: $s — закинь в дроп",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        Toast.makeText(c, "Разведка пуста: включи её и пооткрывай приложения", Toast.LENGTH_LONG)
            .show()
    }

    @Composable
    fun PauzaPokupok(c: Context, otkryto: Boolean) {
        // The package check runs once per composition and is cached. The whole section, heading
        // included, is skipped when no fingerprints are found for "ru.valrevia.dengi".
        val dengiEst = remember {
            // remember has no key, so installing or removing that package while this screen is
            // shown is not picked up until the composable re-enters composition.
            Podpis.otpechatki(c, "ru.valrevia.dengi").isNotEmpty()
        }
        if (!dengiEst) {
            return
        }
        // The stored permission is read once. After that the local state is changed only together
        // with Pokupki.setRazresheno.
        val razresheno = remember {
            mutableStateOf(Pokupki.razresheno(c))
        }
        Text(
            text = "🛍 Пауза покупок («Деньги»)",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Turning the permission on is always allowed; turning it off only when otkryto is set.
            Switch(
                checked = razresheno.value,
                onCheckedChange = { vkl ->
                    if (vkl || otkryto) {
                        razresheno.value = vkl
                        Pokupki.setRazresheno(c, vkl)
                    }
                },
                enabled = !razresheno.value || otkryto
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (razresheno.value)
                    "«Деньги» могут ставить паузу"
                else
                    "Выключено",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
        }
        // Pokupki.aktivna is read on every recomposition, so the "pause active" note can change
        // without restarting the screen.
        Text(
            text = "Закончился лимит на маркетплейсы — Ozon, Wildberries, Маркет, AliExpress и Lamoda закроются до конца месяца. Ставят паузу «Деньги», закрывает Оазис." +
                if (Pokupki.aktivna(c)) " Сейчас пауза идёт." else "",
            color = Color.Gray,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))
    }

    // Settings block for the link with the "Dela" app: the link switch, the status
    // texts, and the reward, morning and "tasks first" options.
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun SvyazSDelami(
        context: Context,
        otkryto: Boolean,
    ) {
        Text("📝 Связь с «Делами»", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
            "🔒 Оазис и «Дела» общаются только внутри телефона, напрямую друг с другом — " +
                "без интернета и без наших серверов. Каждое при каждом обращении проверяет подпись другого.",
            color = Color(0xFF2E7D32), fontSize = 13.sp,
        )

        // When Dela is not installed, only the install prompt is shown and the function returns
        // before any switch is composed.
        if (!Dela.ustanovleny(context)) {
            Text(
                "«Дела» — голосовой ежедневник. С ними Оазис вместо ленты предложит одно маленькое дело, " +
                    "сделанные дела станут минутами ленты, а «час фокуса» закроет ленты на время важного дела.",
                fontSize = 13.sp,
            )
            Button(onClick = {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/oazis/test/")))
            }) { Text("📲 Установить «Дела»") }
            return
        }

        // Loaded once. The switch below keeps the local value and the stored value in step.
        var svyazDela by remember { mutableStateOf(Nastroyki.svyazDela(context)) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Turning the link on is always allowed, but turning it off is applied only while
            // otkryto is true. Once it is on, the switch stays disabled until the settings are
            // opened.
            Switch(
                checked = svyazDela,
                onCheckedChange = {
                    if (it || otkryto) {
                        svyazDela = it
                        Nastroyki.setSvyazDela(context, it)
                    }
                },
                enabled = !svyazDela || otkryto,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (svyazDela) "Связь разрешена" else "Связь выключена",
                modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
            )
        }
        // Read again when the local switch changes or obnovit is bumped, for example after
        // returning from the other app. The result has three states: true, false and null.
        val vklDela = remember(svyazDela, obnovit) { Dela.vklVDelah(context) }
        Text(
            when (vklDela) {
                true -> "✅ В «Делах» связь тоже включена" + (if (svyazDela) " — всё работает." else ".")
                // A null result gets its own message, separate from false.
                false -> "В «Делах» связь пока выключена: «Дела» → Настройки → «🌴 Связь с Оазисом» → включить."
                null -> "«Дела» старой версии — обновите их."
            },
            color = if (vklDela == true && svyazDela) Color(0xFF2E7D32) else Color.Gray,
            fontSize = 13.sp,
        )
        // The open button is shown only when the status is false or null and the system returns a
        // launch intent for that package. If there is none, no button is drawn.
        if (vklDela != true) {
            packageManager.getLaunchIntentForPackage("ru.valrevia.dela")?.let { launch ->
                OutlinedButton(onClick = { startActivity(launch) }) { Text("📋 Открыть «Дела»") }
            }
        }

        // With the link off, the function ends after this description, so none of the reward or
        // morning options are drawn.
        if (!svyazDela) {
            Text(
                "С «Делами» Оазис вместо ленты предложит одно ваше дело, сделанные дела станут минутами ленты, " +
                    "«час фокуса» и режимы «За рулём», «Такси» закроют ленты, а близкий сможет разрешить ленту по просьбе.",
                fontSize = 13.sp,
            )
            return
        }
        // When otkryto is false the options are read-only. The summary is read straight from
        // Nastroyki, so it shows the saved values.
        if (!otkryto) {
            // Settings closed: only show the current rules.
            val naga = Nastroyki.nagradaZaDelo(context)
            // A reward of 0 is shown as off. Otherwise both the per-task minutes and the daily
            // maximum are read for the summary.
            val nagaTekst = if (naga == 0) "выкл" else "$naga мин за дело, до ${Nastroyki.nagradaMaks(context)} в день"
            val utroTekst = if (Nastroyki.utroBezLenty(context)) "до ${Nastroyki.utroDo(context)}:00" else "выкл"
            val snachalaTekst = if (Nastroyki.snachalaDela(context)) "вкл" else "выкл"
            Text(
                "🏅 Награда: $nagaTekst · ☀️ Утро без ленты: $utroTekst · 👨‍👩‍👧 Сначала дела: $snachalaTekst",
                fontSize = 13.sp,
            )
            Text("Менять — когда настройки открыты (ключ доверия).", color = Color.Gray, fontSize = 12.sp)
            return
        }

        // Settings open: the options can be changed.
        var naga by remember { mutableIntStateOf(Nastroyki.nagradaZaDelo(context)) }
        var maks by remember { mutableIntStateOf(Nastroyki.nagradaMaks(context)) }
        var utroOn by remember { mutableStateOf(Nastroyki.utroBezLenty(context)) }
        var utroDo by remember { mutableIntStateOf(Nastroyki.utroDo(context)) }
        var snachalaDela by remember { mutableStateOf(Nastroyki.snachalaDela(context)) }

        Text("🏅 Лента как награда — за каждое сделанное сегодня дело:", fontSize = 14.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The selected button is the one equal to naga. Example: pressing 20 while maks is 60
            // stores the pair (20, 60), because setNagrada always takes both values.
            for (m in listOf(0, 10, 20, 30, 45, 60)) {
                val etot = naga == m
                OutlinedButton(
                    onClick = { naga = m; Nastroyki.setNagrada(context, m, maks) },
                    colors = if (etot) ButtonDefaults.outlinedButtonColors(
                        containerColor = Color(0xFF206B9A), contentColor = Color.White,
                    ) else ButtonDefaults.outlinedButtonColors(),
                ) { Text(if (m == 0) "выкл" else "$m мин") }
            }
        }
        // The daily cap row is hidden while the reward is 0. maks keeps its last value and is
        // written again with the next reward choice.
        if (naga > 0) {
            Text("не больше в день:", color = Color.Gray, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (m in listOf(15, 30, 60, 90, 120)) {
                    val etot = maks == m
                    OutlinedButton(
                        onClick = { maks = m; Nastroyki.setNagrada(context, naga, m) },
                        colors = if (etot) ButtonDefaults.outlinedButtonColors(
                            containerColor = Color(0xFF206B9A), contentColor = Color.White,
                        ) else ButtonDefaults.outlinedButtonColors(),
                    ) { Text("$m мин") }
                }
            }
            // This note only adds information: both conditions are read from storage, and the
            // buttons above stay enabled either way.
            if (Zamok.est(context) && Nastroyki.zamokStrogo(context)) {
                Text("В строгом режиме ключа награда не действует.", color = Color.Gray, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = utroOn,
                onCheckedChange = { utroOn = it; Nastroyki.setUtro(context, it, utroDo) },
            )
            Spacer(Modifier.width(8.dp))
            Text("☀️ Утро без ленты — пока не сделано первое дело", modifier = Modifier.weight(1f))
        }
        if (utroOn) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (h in listOf(10, 11, 12, 13)) {
                    val etot = utroDo == h
                    OutlinedButton(
                        onClick = { utroDo = h; Nastroyki.setUtro(context, true, h) },
                        colors = if (etot) ButtonDefaults.outlinedButtonColors(
                            containerColor = Color(0xFF206B9A), contentColor = Color.White,
                        ) else ButtonDefaults.outlinedButtonColors(),
                    ) { Text("до $h:00") }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = snachalaDela,
                onCheckedChange = { snachalaDela = it; Nastroyki.setSnachalaDela(context, it) },
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "👨‍👩‍👧 Сначала дела от близких — ленты закрыты, пока не сделано то, " +
                    "что тебе поставили в «Делах» (уроки, уборка…)",
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            "🎯 Час фокуса включается в «Делах»: у дела со временем — отметка «🎯 фокус», " +
                "или голосом: «час фокуса». 🙏 Близкий из общего пространства «Дел» может " +
                "разрешить ленту по просьбе — кнопка на экране тяги.",
            color = Color.Gray, fontSize = 13.sp,
        )
    }


    /**
     * App picker for closing apps entirely. The list is loaded once, the closed set is saved on
     * every toggle, and each closed app can open its own time rule editor inline.
     */
    @Composable
    fun VyborPrilozheniy(nazad: () -> Unit) {
        // Prilozheniya.spisok runs once per entry into this screen, so apps installed meanwhile
        // appear only after reopening it.
        val vsePril = remember { Prilozheniya.spisok(this) }
        var zalocheno by remember { mutableStateOf(Nastroyki.celye(this)) }
        // Holds the package whose rule editor is open. An empty string means none, so at most one
        // editor is open at a time.
        var pravilo by remember { mutableStateOf("") }
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = nazad) { Text(T.NAZAD) }
                Spacer(Modifier.width(12.dp))
                Text("Закрыть целиком: ${zalocheno.size}", fontWeight = FontWeight.Bold)
            }
            Text(
                "Отмеченные приложения откроются только через экран тяги. " +
                        "Звонки, сообщения и сам Оазис закрыть нельзя.",
                fontSize = 13.sp,
                color = Color.Gray
            )
            Spacer(Modifier.height(8.dp))
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (pril in vsePril) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val bylo = pril.paket in zalocheno
                        // Снять отметку можно, только если Zamok разрешает ослабление
                        val vklyuchen = !bylo || Zamok.mozhnoOslablyat(this@GlavnayaActivity)
                        Checkbox(
                            checked = bylo,
                            onCheckedChange = { nazhato ->
                                zalocheno = if (nazhato) zalocheno + pril.paket else zalocheno - pril.paket
                                Nastroyki.setCelye(this@GlavnayaActivity, zalocheno)
                            },
                            enabled = vklyuchen
                        )
                        Text(pril.imya + (if (pril.igra) "  🎮" else ""), Modifier.weight(1f))
                        // The rule button exists only for closed packages, since the rule loosens
                        // access to an app that is otherwise closed.
                        if (pril.paket in zalocheno) {
                            TextButton(onClick = { pravilo = pril.paket }) {
                                val lim = Nastroyki.limit(this@GlavnayaActivity, pril.paket)
                                // A stored limit is shown as hours and minutes. Example: a limit
                                // of (180, 10) gives "раз в 3 ч · 10 мин". No stored limit shows
                                // the setup label instead.
                                Text(if (lim == null) "⚙ правило" else "раз в ${lim.first / 60} ч · ${lim.second} мин")
                            }
                        }
                    }
                    if (pravilo == pril.paket) {
                        // Passing an empty string back closes the editor. The editor is drawn
                        // under the row of the package it belongs to.
                        PraviloPrilozheniya(pril.paket) { pravilo = "" }
                    }
                }
            }
        }
    }


    // --- Окно изменений -------------------------------------------------------

    @Composable
    fun OknoIzmeneniy() {
        // The three window settings are loaded once. Every control below changes one of them and
        // then saves all three together through sokhranit.
        var oknoVkl by remember { mutableStateOf(Nastroyki.oknoVkl(this@GlavnayaActivity)) }
        var oknoNachalo by remember { mutableIntStateOf(Nastroyki.oknoNachalo(this@GlavnayaActivity)) }
        var oknoDlit by remember { mutableIntStateOf(Nastroyki.oknoDlit(this@GlavnayaActivity)) }

        // Сохраняет текущее состояние окна (вкл., начало, длительность).
        fun sokhranit() {
            Nastroyki.setOkno(this@GlavnayaActivity, oknoVkl, oknoNachalo, oknoDlit)
        }

        Text("⏰ Окно изменений", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
            "Ослаблять защиту можно только раз в сутки, в это время. В остальное время " + "настройки скрыты. Если стоит ключ доверия — решает его хранитель в любое время.",
            fontSize = 13.sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = oknoVkl, onCheckedChange = { oknoVkl = it; sokhranit() })
            Spacer(Modifier.width(8.dp))
            Text(if (oknoVkl) "включено" else "выключено")
        }
        if (oknoVkl) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // oknoNachalo is minutes since midnight. Example: 1425 gives 1425 / 60 = 23 and
                // 1425 % 60 = 45, shown as "23:45".
                Text("Начало: %02d:%02d".format(oknoNachalo / 60, oknoNachalo % 60), modifier = Modifier.width(120.dp))
                // Сдвиг кнопками: окно можно вывести на удобное время суток.
                OutlinedButton(onClick = { oknoNachalo = (oknoNachalo + 1410) % 1440; sokhranit() }) { Text("−30 мин") }
                Spacer(Modifier.width(4.dp))
                // Wraps past midnight. Example: 1430 becomes (1430 + 30) % 1440 = 20, which is
                // 00:20.
                OutlinedButton(onClick = { oknoNachalo = (oknoNachalo + 30) % 1440; sokhranit() }) { Text("+30 мин") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Длится:", modifier = Modifier.width(120.dp))
                for (m in listOf(15, 30, 60)) {
                    // Values of 60 and above are shown in hours. Example: 60 is shown as "1 ч", 30
                    // as "30 мин".
                    FilterChip(selected = oknoDlit == m, onClick = { oknoDlit = m; sokhranit() }, label = { Text(if (m >= 60) "${m / 60} ч" else "$m мин") })
                    Spacer(Modifier.width(4.dp))
                }
            }
            Text("⚠️ Включив окно, ты не сможешь выключить его до следующего окна.", color = Color(0xFFB26A00), fontSize = 13.sp)
        }
    }


    /**
     * Opens the inline rule editor for one package. It seeds the interval and session from the
     * stored limit, or 180 and 10 minutes if there is none, and hands the state holders to the
     * content function, which changes them in place.
     */
    @Composable
    fun PraviloPrilozheniya(paket: String, gotovo: () -> Unit) {
        val limit = Nastroyki.limit(this, paket)
        // remember keeps the value from the first composition, so a later change to the stored
        // limit does not reset interval while this composable stays in composition.
        val interval = remember {
            mutableIntStateOf(limit?.first ?: 3 * 60)
        }

        // Session length in minutes, with a default of 10. Like interval, it is fixed at the first
        // composition.
        val seans = remember {
            mutableIntStateOf(limit?.second ?: 10)
        }


        // Unlike interval and seans, this is queried again on every recomposition.
        val oslablyat = Zamok.mozhnoOslablyat(this)
        // Indented on the left so the card reads as belonging to the app row above it.
        Card(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 40.dp, top = 0.dp, end = 0.dp, bottom = 8.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFF1F8E9)
            )
        ) {
            // The MutableIntState objects are passed down, so the buttons inside change the values
            // remembered here.
            praviloPrilozheniyaContent(oslablyat, this@GlavnayaActivity, interval, seans, paket, gotovo)
        }
    }

    /**
     * Интервал (interval, минуты) и длина сеанса (seans, минуты). Ужесточать — реже и короче — можно
     * всегда, ослаблять и снимать правило — только когда oslablyat.
     */
    @Composable
    fun praviloPrilozheniyaContent(
        oslablyat: Boolean, activity: GlavnayaActivity, interval: MutableIntState, seans: MutableIntState,
        paket: String, gotovo: () -> Unit,
    ) {
        // The buttons keep seans < interval and seans ≥ 5. Steps that loosen (shorter interval,
        // longer session) need oslablyat, while steps that tighten stay enabled.
        Column(Modifier.padding(12.dp)) {
            // The interval is shown in whole hours using integer division, so it stays exact while
            // only ±60 steps are applied.
            Text("Открывать без экрана тяги: раз в ${interval.intValue / 60} ч на ${seans.intValue} мин", fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { interval.intValue -= 60 },
                    enabled = oslablyat && interval.intValue - 60 > seans.intValue) { Text("−1 ч") }
                Spacer(Modifier.width(4.dp))
                // Always enabled, because a longer interval means fewer openings.
                OutlinedButton(onClick = { interval.intValue += 60 }) { Text("+1 ч") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { seans.intValue -= 5 },
                    enabled = seans.intValue > 5) { Text("−5 мин") }
                Spacer(Modifier.width(4.dp))
                OutlinedButton(onClick = { seans.intValue += 5 },
                    enabled = oslablyat && seans.intValue + 5 < interval.intValue) { Text("+5 мин") }
            }
            Row {
                // Новое правило ослабляет (без него приложение закрыто всегда).
                Button(onClick = {
                    Nastroyki.setLimit(activity, paket, interval.intValue, seans.intValue)
                    gotovo()
                }, enabled = oslablyat || Nastroyki.limit(activity, paket) != null) { Text("Сохранить") }
                // Removing a rule is offered only while loosening is allowed. Passing null for
                // both values clears the stored limit, then the editor is closed.
                if (oslablyat) {
                    TextButton(onClick = {
                        Nastroyki.setLimit(activity, paket, null, null)
                        gotovo()
                    }) { Text("Убрать правило") }
                }
            }
        }
    }
}
