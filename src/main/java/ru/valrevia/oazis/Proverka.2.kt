package ru.valrevia.oazis

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Карточка с объяснением, зачем нужны спецвозможности, и кнопками перехода в настройки.
@Composable
fun EkranVklyucheniya(c: Context) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("⚠️ Последний шаг — без него Оазис не сможет работать", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Чтобы закрыть ленту, но оставить сообщения, Оазису нужно видеть, какой экран открыт. " +
                "Android даёт это только через «Специальные возможности». Без этого Оазис просто не видит ленты.", fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            Text("Android покажет строгое предупреждение", fontWeight = FontWeight.SemiBold)
            Text("«Приложение сможет видеть всё на экране…» — это стандартный текст, его показывают для ЛЮБОГО приложения такого типа. Не пугайтесь:", fontSize = 14.sp)
            Text("🔒 Ничего личного не уходит: в интернет Оазис отправляет только обезличенную статистику (сколько раз тянуло, какие настройки включены). Переписку, имена и номера — никогда.", fontSize = 14.sp)
            Text("👁 Оазис смотрит только на «устройство» экрана (где лента, где чат), текст переписки не читает и не хранит.", fontSize = 14.sp)
            Text("🗑 Выключить можно в любой момент там же.", fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            Text("Как включить", fontWeight = FontWeight.SemiBold)
            Text("Huawei: Настройки → Специальные возможности → Специальные возможности → Оазис → включить → ОК", fontSize = 13.sp)
            Text("Xiaomi/POCO: Настройки → Расширенные настройки → Спец. возможности → Скачанные службы → Оазис", fontSize = 13.sp)
            Text("Samsung: Настройки → Спец. возможности → Установленные приложения → Оазис", fontSize = 13.sp)
            Text("TECNO/Infinix: Настройки → Специальные возможности → Установленные службы → Оазис", fontSize = 13.sp)
            // На Android 13+ для установленных файлом приложений спецвозможности сначала ограничены.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Spacer(Modifier.height(8.dp))
                Text("Пишет «доступ ограничен в целях безопасности»?", fontWeight = FontWeight.SemiBold)
                Text(
                    "Так Android 13 и новее защищает приложения, установленные файлом, а не из магазина. Снимается один раз:\n" +
                        "1) попробуйте включить Оазис в спецвозможностях (появится это окно — нажмите ОК);\n" +
                        "2) нажмите кнопку ниже → откроется «О приложении» Оазиса;\n" +
                        "3) вверху справа ⋮ (три точки) → «Разрешить ограниченные настройки» → подтвердите;\n" +
                        "4) снова включите Оазис в спецвозможностях.\n" +
                        "Из RuStore такого ограничения нет.",
                    fontSize = 13.sp
                )
                // The lambda is remembered per Context, so recompositions keep the same onClick
                // and it is rebuilt only when c changes. FLAG_ACTIVITY_NEW_TASK is required
                // because c may not be an Activity, and startActivity from a non-Activity Context
                // throws without it.
                val slep = remember(c) {
                    {
                        c.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + c.packageName)
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }

                OutlinedButton(onClick = slep, modifier = Modifier.fillMaxWidth()) {
                    Text("Открыть «О приложении» Оазиса")
                }
            }

            Spacer(Modifier.height(8.dp))
            // The button opens the system accessibility list rather than this app's page. The
            // vendor paths above describe how to get from there to the service.
            val open = remember(c) {
                { c.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

            }

            Button(onClick = open, modifier = Modifier.fillMaxWidth()) { Text("Открыть настройки специальных возможностей") }
            Text("Вернитесь сюда после включения — мы проверим, что всё работает.", color = Color.Gray, fontSize = 12.sp)
        }
    }
}

// Раскрывающаяся проверка настроек с отправкой отчёта и переключателем еженедельного напоминания.
@Composable
fun EkranProverki(c: Context) {
    var pokazat by remember { mutableStateOf(false) }
    // The stored value is read only on first composition. Later changes to the setting from
    // elsewhere are not picked up until this composable leaves and re-enters composition.
    var statistika by remember { mutableStateOf(Nastroyki.statistikaRazVNedelyu(c)) }
    OutlinedButton(onClick = { pokazat = !pokazat }) {
        Text(if (pokazat) "Скрыть проверку" else "🩺 Проверить настройки")
    }
    if (pokazat) {
        // Each entry destructures into name, done flag and hint, so the element type must provide
        // three components in that order.
        for ((nazvanie, gotovo, podskazka) in Proverka.spisok(c)) {
            Text(
                (if (gotovo) "✅ " else "⚠️ ") + nazvanie,
                color = if (gotovo) Color.Unspecified else Color(0xFFB26A00)
            )
            // A hint appears only for unfinished items, and an empty hint adds no line.
            if (!gotovo && podskazka.isNotEmpty()) Text("   $podskazka", color = Color.Gray, fontSize = 12.sp)
        }
        val otchet = remember(c) { { Svyaz.otpravit(c, Svyaz.otchet(c), true) } }
        Button(onClick = otchet) { Text("🧾 Прислать состояние настроек другу") }
        Text(
            "В отчёте только настройки (вкл/выкл), версия и модель телефона. Ничего личного: ни имени, ни номера, ни переписки.",
            color = Color.Gray, fontSize = 12.sp
        )

        // The switch state changes locally before the stored value does, so the UI updates even if
        // saving is slow.
        Row(verticalAlignment = Alignment.CenterVertically) {
            val prochitano = remember(c) {
                { on: Boolean ->
                    statistika = on
                    // The flag is stored before rescheduling, so zaplanirovat runs after the new
                    // value is saved. Keep that order if scheduling depends on the stored flag.
                    Nastroyki.setStatistikaRazVNedelyu(c, on)
                    Proverka.zaplanirovat(c)
                    // Only an Activity can show the permission prompt, so with any other Context
                    // the switch is still saved but nothing is asked. POST_NOTIFICATIONS is a
                    // runtime permission only from API 33, and it is requested only when the
                    // switch is turned on. Turning it off keeps any granted permission.
                    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c is Activity) {
                        c.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)
                    }
                }
            }
            Switch(statistika, onCheckedChange = prochitano)
            Spacer(Modifier.width(8.dp))
            Text("Раз в неделю напоминать отправить статистику", fontSize = 14.sp)
        }
    }
}

/**
 * Unknown codes are returned unchanged, so "abc" displays as "abc".
 */
fun nazvanieRezhima(kod: String): String = when (kod) {
    "svoboda" -> "свобода"
    "rabota" -> "работа"
    "vsegda" -> "всегда"
    "son" -> "сон"
    "vykl" -> "выключено"
    else -> kod
}
