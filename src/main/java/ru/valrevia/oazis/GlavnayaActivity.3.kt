package ru.valrevia.oazis

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GlavnayaActivity : ComponentActivity() {

    @Composable
    fun Glavnyy() {
        // The activity itself serves as the context for all settings, lock, subscription and toast
        // calls below.
        val kontekst = this
        // These three are read from Nastroyki only on first composition. The handlers below write
        // both the state and Nastroyki, so the screen and the stored value stay equal.
        var rezhim by remember { mutableStateOf(Nastroyki.rezhim(kontekst)) }
        var zakrytye by remember { mutableStateOf(Nastroyki.zakrytye(kontekst)) }
        var razvedka by remember { mutableStateOf(Nastroyki.razvedka(kontekst)) }
        // Remembered with obnovit as its key, so it is recomputed only when obnovit changes (after
        // a purchase or payment check), not on every recomposition. This lets the enable screen
        // switch to the "protection works" line without restarting the activity.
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
            // Shown only while Podpiska denies access. Every action in the card either starts a
            // purchase, checks a payment or enters a code, and each purchase path refreshes
            // through obnovit.
            if (!Podpiska.dostup(kontekst)) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE)),
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                ) {
                    // Lives inside the pause card, so it starts hidden each time access is lost
                    // and the card is composed anew.
                    var kodNapokazan by remember { mutableStateOf(false) }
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
                            Button(
                                onClick = {
                                    Podpiska.kupit(kontekst, "oazis_mesyac") { soobshhenie ->
                                        Toast.makeText(kontekst, soobshhenie, Toast.LENGTH_LONG).show()
                                        // Bumping obnovit changes the key of every
                                        // remember(obnovit) block, so access, the key state and
                                        // the signature text are re-read after the purchase
                                        // callback.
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
                                        // Same refresh as after a purchase: the result of waiting
                                        // for the subscription takes effect through the obnovit
                                        // key.
                                        obnovit++
                                    }, 7)
                                }
                            ) { Text("Я уже оплатил") }

                            TextButton(
                                onClick = { Podpiska.perezapustit(kontekst) },
                            ) { Text("Перезапустить") }
                        }

                        TextButton(
                            onClick = { kodNapokazan = !kodNapokazan },
                        ) { Text(if (kodNapokazan) "Скрыть код" else "У меня есть код") }
                        if (kodNapokazan) BlokKodaDostupa()
                    }
                }
            }
            Shapka(Nastroyki.zachem(kontekst), Nastroyki.popytokSegodnya(kontekst))

            // Keyed on obnovit like the other derived values, so the text is rebuilt after payment
            // events rather than on every recomposition.
            val privyazkaTeliki = remember(obnovit) { Cepochka.podpis(kontekst) }
            Text(privyazkaTeliki, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Nastroyki.platnyeSbrosy(kontekst).forEach { stroka ->
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))) {
                    Text(stroka)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Until the questionnaire is done a prominent invitation is shown. Afterwards only a
            // small retake button remains, and both open the same screen.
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
            // When the watcher is not running, the enable screen takes this place. Once
            // storozhVklyuchen reports true, only the status line is shown.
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
                if (otkryto) {
                    // Remembered inside the if (otkryto) branch, so closing the settings drops
                    // this state. Removing the key then again takes two presses.
                    var raspahnutPolzunok by remember { mutableStateOf(false) }
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(onClick = {
                            Zamok.otkrytoDo = 0L
                            otkryto = Zamok.mozhnoOslablyat(kontekst)
                        }) {
                            Text("Закрыть настройки")
                        }
                        if (!raspahnutPolzunok) {
                            // Снятие ключа требует подтверждения вторым нажатием.
                            OutlinedButton(onClick = { raspahnutPolzunok = true }) {
                                Text("Снять ключ")
                            }
                        } else {
                            Button(
                                onClick = {
                                    Zamok.snyat(kontekst)
                                    otkryto = true
                                    raspahnutPolzunok = false
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))
                            ) { Text("Да, снять ключ") }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            SvyazSDelami(kontekst, otkryto)
            Spacer(Modifier.height(16.dp))
            PauzaPokupok(kontekst, otkryto)
            Spacer(Modifier.height(16.dp))
            PolosaPrivychek(obnovit) { ekranPrivychek = true }
            Spacer(Modifier.height(12.dp))
            PolosaCelej(obnovit) { ekranCelej = true }

            // While closed, only ways to tighten protection stay reachable: the whole-app chooser
            // is still shown, but the mode list, feed checkboxes and turning the app off are not.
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
                        // PIN entry is offered only when a key is set. Without one the card shows
                        // just the lock message and the app chooser.
                        if (Zamok.est(kontekst)) {
                            VvodPina(
                                kontekst, "Хранитель: открыть настройки на 10 минут"
                            ) {
                                // The opening lasts 10 × 60_000 ms = 600,000 ms, i.e. ten minutes
                                // from now, as a Long millisecond deadline in otkrytoDo.
                                Zamok.otkrytoDo = System.currentTimeMillis() + 10 * 60_000L
                                otkryto = true
                            }
                        }
                        OutlinedButton(onClick = { ekranVybora = true }) { Text("Индивидуальный выбор приложений") }
                        // Recovery options are shown only when a key is set, since with no key
                        // there is no code to forget.
                        if (Zamok.est(kontekst)) {
                            // Remembered inside the locked branch, so the recovery hints fold up
                            // again whenever the settings are opened and then closed.
                            var zabitKody by remember { mutableStateOf(false) }
                            TextButton(onClick = { zabitKody = !zabitKody }) { Text("Не помню код") }
                            if (zabitKody) {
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
                                // Three steps: 0 shows the button, 1 shows the price confirmation,
                                // and any other value (set to 2) shows the final card. Cancel and
                                // Back both return to 0.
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
                Text("Режим", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                val variantyRezhima = listOf(
                    "vsegda" to "Всегда — ленты закрыты весь день",
                    "rabota" to "Работа — закрыты 9:00–18:00",
                    "son" to "Сон — закрыты 23:00–7:00",
                    "svoboda" to "Свобода — 30 минут лент в день",
                    "vykl" to "Выключено"
                )
                // The first value of each pair is what setRezhim stores and what rezhim is
                // compared with. Only the second is shown, so renaming a first value breaks the
                // match with modes already saved.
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
                        Text(pr.nazvanie)
                    }
                }
                Text(
                    "Сообщения ВК и личные чаты Telegram не закрываются никогда. ВК с главной сам переходит в «Мессенджер».",
                    color = Color.Gray,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Закрыты целиком: " + Nastroyki.celye(kontekst).size +
                            " приложений (Rutube, VK Видео, игры…)"
                )
                Button(onClick = { ekranVybora = true }) { Text("Закрыть целиком…") }
                Spacer(Modifier.height(16.dp))

                OknoIzmeneniy()
                Spacer(Modifier.height(16.dp))
            }

            Text("Сегодня", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Тянуло в ленту: ${Nastroyki.popytokSegodnya(kontekst)} раз")
            Text("Минут в лентах (по разрешению): ${Nastroyki.minutSegodnya(kontekst)}")
            Text("Устоял(а) — ушёл/ушла с экрана тяги: ${Nastroyki.ustoyalSegodnya(kontekst)} раз")
            Spacer(Modifier.height(16.dp))

            Text("Чтобы телефон не усыплял сторожа", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Huawei: Настройки → Батарея → Запуск приложений → Оазис → вручную, включить все три переключателя.", fontSize = 13.sp)
            Text("Xiaomi/POCO: Настройки → Приложения → Оазис → Контроль активности → Нет ограничений; Автозапуск — включить.", fontSize = 13.sp)
            // Opens the system screen listing apps exempt from battery optimisation by its action
            // string. The user picks the app there; nothing is changed from here.
            Button(onClick = {
                startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
            }) { Text("Открыть настройки батареи") }

            Spacer(Modifier.height(16.dp))
            Text("Разведка (для настройки)", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Включи, открой ВК (лента, клипы, сообщения), YouTube (главная, Shorts), Telegram (чат и канал) — по 10 секунд. Записываются только имена элементов экрана и название выбранной вкладки, без переписки. Потом выключи.", fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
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
            Button(onClick = { Otpravka.seychas(kontekst, true) }) { Text("Отправить сейчас") }
            Button(onClick = { sokhranitRazvedku(kontekst) }) { Text("Сохранить файл на телефон") }
            Spacer(Modifier.height(16.dp))

            EkranPodpiski(kontekst)
            BlokKodaDostupa()
            Spacer(Modifier.height(16.dp))
            KnopkaObratnoySvyazi()
            Spacer(Modifier.height(16.dp))
            Text("Версия 1.15 (27) · тестовая", color = Color.Gray, fontSize = 13.sp)
            Obnovlenie.Knopka(kontekst)

        }
    }

}
