package ru.valrevia.oazis

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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

    // Settings block for the link with the "Dela" app: the link switch, the status
    // texts, and the reward, morning and "tasks first" options.
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun SvyazSDelami(
        context: Context,
        zamok: Boolean,
    ) {
        Text("📝 Связь с «Делами»", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
            "🔒 Оазис и «Дела» общаются только внутри телефона, напрямую друг с другом — " +
                "без интернета и без наших серверов. Каждое при каждом обращении проверяет подпись другого.",
            color = Color(0xFF2E7D32), fontSize = 13.sp,
        )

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

        var svyazDela by remember { mutableStateOf(Nastroyki.svyazDela(context)) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Turning the link on is always allowed, but turning it off is applied only while
            // zamok is true. Once it is on, the switch stays disabled until the settings are
            // opened.
            Switch(
                checked = svyazDela,
                onCheckedChange = {
                    if (it || zamok) {
                        svyazDela = it
                        Nastroyki.setSvyazDela(context, it)
                    }
                },
                enabled = !svyazDela || zamok,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (svyazDela) "Связь разрешена" else "Связь выключена",
                modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
            )
        }
        // This is re-read only when svyazDela or obnovit changes. true and false report whether
        // the link is on in «Дела», and null is shown as an outdated «Дела».
        val vklDela = remember(svyazDela, obnovit) { Dela.vklVDelah(context) }
        Text(
            when (vklDela) {
                true -> "✅ В «Делах» связь тоже включена" + (if (svyazDela) " — всё работает." else ".")
                false -> "В «Делах» связь пока выключена: «Дела» → Настройки → «🌴 Связь с Оазисом» → включить."
                null -> "«Дела» старой версии — обновите их."
            },
            color = if (vklDela == true && svyazDela) Color(0xFF2E7D32) else Color.Gray,
            fontSize = 13.sp,
        )
        if (vklDela != true) {
            // This button appears only while «Дела» has not confirmed the link.
            // getLaunchIntentForPackage returns null when no launchable activity is found, and
            // then no button is drawn.
            packageManager.getLaunchIntentForPackage("ru.valrevia.dela")?.let { launch ->
                OutlinedButton(onClick = { startActivity(launch) }) { Text("📋 Открыть «Дела»") }
            }
        }

        // While the link is off, only the pitch is shown and none of the options below are
        // reachable.
        if (!svyazDela) {
            Text(
                "С «Делами» Оазис вместо ленты предложит одно ваше дело, сделанные дела станут минутами ленты, " +
                    "«час фокуса» и режимы «За рулём», «Такси» закроют ленты, а близкий сможет разрешить ленту по просьбе.",
                fontSize = 13.sp,
            )
            return
        }
        // When zamok is false the options are read-only. The summary is read straight from
        // Nastroyki, so it shows the saved values.
        if (!zamok) {
            // Settings closed: only show the current rules.
            val naga = Nastroyki.nagradaZaDelo(context)
            // 0 means the reward is off. For example, naga 20 with a cap of 60 reads "20 мин за
            // дело, до 60 в день".
            val nagaTekst = if (naga == 0) "выкл" else "$naga мин за дело, до ${Nastroyki.nagradaMaks(context)} в день"
            // utroDo is an hour of the day, so 11 reads "до 11:00".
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
            // 0 is the "off" choice, which also hides the daily cap row below.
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
        // The cap choices are only shown while a reward is set. Switching the reward off does not
        // reset the saved cap.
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
            // This note is shown only when a lock exists and strict mode is on.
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
}
