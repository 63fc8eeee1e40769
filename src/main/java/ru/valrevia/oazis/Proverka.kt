/*
 * Builds a settings health check for the app and shows it in Compose. Proverka.spisok reads system
 * state (the accessibility service list, battery-optimization exemption and the
 * activity-recognition permission) and values from Nastroyki and Zamok. It turns them into title,
 * ok and hint triples, which otchet renders as shareable text and EkranProverki renders as a list
 * with warnings. For the weekly summary, zaplanirovat keeps one repeating broadcast alarm to
 * NapominanieNedeli in step with the stored Nastroyki flag, and itogNedeli and statistikaNedeli
 * sum Nastroyki.istoriya over 7 days. uvedomit posts that sum on channel KANAL. EkranVklyucheniya
 * explains why the accessibility setting is needed and opens the system screens for it.
 */
package ru.valrevia.oazis

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.app.Activity
import android.net.Uri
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

/** Диагностика: пользователь открывает экран и видит список «что включено / что забыто»,
    без ADB, и может отправить эти же данные отчётом. */
object Proverka {

    /**
     * Channel id used twice in uvedomit, once to create the channel and once to build the
     * notification, so both uses must stay the same string.
     */
    private const val KANAL = "nedelya"

    /** Куда шлёт отчёт кнопка под ним: пусто — просто открывает меню «Отправить»
        (мессенджер, почта). */
    const val KUDA: String = ""

    /** Включён ли «Сторож» (спецвозможности) — без него Оазис не видит ленту. */
    fun storozh(c: Context): Boolean {
        // The setting is a colon-separated list of "package/class" component names. A null value
        // becomes an empty string, so the contains check fails and the fallback below decides.
        val vklychennye = Settings.Secure.getString(
            c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        val paket = c.packageName
        // The trailing slash matches only components of this exact package, so
        // "ru.valrevia.oazis.x/Svc" does not count as a match.
        if (vklychennye.contains("$paket/")) return true
        // When the system list does not name the service, the result is true only if
        // Storozh.ekzemplyar currently holds a value.
        return Storozh.ekzemplyar != null
    }

    /** Пункты проверки: название, в порядке ли, подсказка. */
    fun spisok(c: Context): List<Triple<String, Boolean, String>> {
        val pm = c.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        // True when the system exempts this package from battery optimizations.
        val neUsyplyaetsya = pm.isIgnoringBatteryOptimizations(c.packageName)
        // Below Android 10 (Q), ACTIVITY_RECOGNITION is not a runtime permission, so the check
        // passes without asking.
        val shagi = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            c.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        // Sums the sizes of two lists, and the item passes when the sum is above zero. For
        // example, 2 + 1 gives the title "Что-то закрыто (3)" with a check mark.
        val zakrytoe = Nastroyki.zakrytye(c).size + Nastroyki.celye(c).size
        // List order is the display and report order. The last two items are always true, so they
        // work as info lines, and their empty hints are never shown.
        return listOf(
            Triple("Сторож (спецвозможности) включён", storozh(c),
                "Без него Оазис не видит ленты и ничего не закрывает"),
            Triple("Батарея: Оазис не усыпляется", neUsyplyaetsya,
                "Huawei/Xiaomi могут выключать сторожа — снимите ограничения"),
            Triple("Разрешение «Физическая активность»", shagi,
                "Нужно только для задания «300 шагов»"),
            Triple("Что-то закрыто ($zakrytoe)", zakrytoe > 0,
                "Отметьте хотя бы одно приложение"),
            Triple("Режим: ${nazvanieRezhima(Nastroyki.rezhim(c))}",
                Nastroyki.rezhim(c) != "vykl",
                "Режим «Выключено» — ленты открыты"),
            Triple("Ключ доверия: " + (if (Zamok.est(c)) "стоит" else "нет"), true, ""),
            Triple("Окно изменений: " + (if (Nastroyki.oknoVkl(c)) "включено" else "нет"), true, "")
        )
    }

    /** Готовый текст отчёта. */
    fun otchet(c: Context): String {
        val sb = StringBuilder()
        sb.appendLine("Оазис — проверка настроек")
        sb.appendLine("Версия: 1.15 (27)")
        sb.appendLine("Телефон: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
        for (st in spisok(c)) {
            // Destructuring takes only the title and the flag, so hints are left out of the
            // report.
            val (nazv, ok) = st
            sb.append(if (ok) "✅ " else "⚠️ ").appendLine(nazv)
        }
        return sb.toString()
    }

    /** Итог недели по сохранённой истории: строка на каждый день и общий итог. */
    fun statistikaNedeli(c: Context): String {
        // Each entry is destructured as day, count and minutes. The totals cover however many
        // entries istoriya returns, and an empty history gives a header plus "Всего: тянуло 0 раз,
        // лент 0 мин".
        val sut = Nastroyki.istoriya(c, 7)
        val sb = StringBuilder()
        sb.appendLine("Оазис — моя неделя")
        for ((den, rez, min) in sut) sb.appendLine("$den: тянуло $rez раз, лент $min мин")
        val rezVsego = sut.sumOf { it.second }
        val minVsego = sut.sumOf { it.third }
        sb.appendLine("Всего: тянуло $rezVsego раз, лент $minVsego мин")
        return sb.toString()
    }

    /** Отправить текст через штатное окно «Отправить» (мессенджер, почта). */
    fun otpravit(c: Context, tekst: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tekst)
        // A chooser lets the user pick any ACTION_SEND target. NEW_TASK is required because c may
        // be a non-Activity context. KUDA is added to the title in parentheses only when it is
        // non-empty.
        c.startActivity(Intent.createChooser(send, "Отправить" +
            if (KUDA.isNotEmpty()) " ($KUDA)" else "")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Еженедельное напоминание со сводкой — раз в неделю повторяющийся alarm, который
        пишет уведомление с итогом, если флаг statistikaRazVNedelyu включён. */
    fun zaplanirovat(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
        // The same request code and target component yield a matching PendingIntent on every call,
        // which lets cancel below find the earlier alarm.
        val pi = PendingIntent.getBroadcast(c, 7, Intent(c, NapominanieNedeli::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // Cancelling first means each call replaces the schedule instead of adding a second alarm.
        // It also means that turning the flag off leaves no alarm at all.
        am.cancel(pi)
        // The first fire and the interval are both 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. RTC
        // does not wake the device, and inexact repeating lets the system shift delivery.
        if (Nastroyki.statistikaRazVNedelyu(c)) {
            // Через неделю от сего момента. Дальше — повторяющийся (раз в неделю).
            am.setInexactRepeating(android.app.AlarmManager.RTC,
                System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000,
                7L * 24 * 60 * 60 * 1000, pi)
        }
    }

    /** Короткий итог недели — для уведомления. */
    fun itogNedeli(c: Context): String {
        val sut = Nastroyki.istoriya(c, 7)
        val rez = sut.sumOf { it.second }
        val min = sut.sumOf { it.third }
        // Both sums come from the same 7-day history as statistikaNedeli. The text from
        // Cepochka.podpis is appended after the totals.
        return "За неделю тянуло в ленту $rez раз, на ленты ушло $min мин. ${Cepochka.podpis(c)}"
    }

    /** Поднимает уведомление с итогом недели. */
    fun uvedomit(c: Context) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // every notification is harmless.
        nm.createNotificationChannel(android.app.NotificationChannel(KANAL,
            "Статистика недели", android.app.NotificationManager.IMPORTANCE_DEFAULT))
        // Tapping opens GlavnayaActivity with the extra "statistika" set to true.
        // FLAG_UPDATE_CURRENT keeps the extras of an existing matching PendingIntent current.
        val tap = PendingIntent.getActivity(c, 8, Intent(c, GlavnayaActivity::class.java)
            .putExtra("statistika", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = android.app.Notification.Builder(c, KANAL)
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle("🌴 Твоя неделя с Оазисом")
            .setContentText(itogNedeli(c))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // A fixed id means each weekly notification replaces the previous one. A SecurityException
        // from posting is caught and dropped, so it never escapes uvedomit.
        try { nm.notify(7, n) } catch (_: SecurityException) {}
    }
}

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
                // remember(c) keeps one lambda across recompositions while the context stays the
                // same. The lambda opens this package's system app-details page, and NEW_TASK
                // allows a non-Activity context.
                val oPrilozhenii = remember(c) {
                    {
                        c.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + c.packageName)
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }

                OutlinedButton(onClick = oPrilozhenii, modifier = Modifier.fillMaxWidth()) {
                    Text("Открыть «О приложении» Оазиса")
                }
            }

            Spacer(Modifier.height(8.dp))
            // Opens the system list of accessibility services, where the user turns the service
            // on.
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
    // Not saved state, so the check starts hidden each time this composable enters composition.
    var pokazat by remember { mutableStateOf(false) }
    // Read from Nastroyki only on the first composition. After that, only the switch handler below
    // changes it.
    var statistika by remember { mutableStateOf(Nastroyki.statistikaRazVNedelyu(c)) }
    OutlinedButton(onClick = { pokazat = !pokazat }) {
        Text(if (pokazat) "Скрыть проверку" else "🩺 Проверить настройки")
    }
    if (pokazat) {
        // spisok is queried again whenever this block recomposes, so hiding and reopening the
        // check picks up changes made in system settings.
        for ((nazvanie, gotovo, podskazka) in Proverka.spisok(c)) {
            Text(
                (if (gotovo) "✅ " else "⚠️ ") + nazvanie,
                color = if (gotovo) Color.Unspecified else Color(0xFFB26A00)
            )
            // A hint appears only under a failing item that has non-empty hint text.
            if (!gotovo && podskazka.isNotEmpty()) Text("   $podskazka", color = Color.Gray, fontSize = 12.sp)
        }
        // The report is built at click time, so it reflects the state when the button is pressed,
        // not when the screen was drawn.
        val otchet = remember(c) { { Proverka.otpravit(c, Proverka.otchet(c)) } }
        Button(onClick = otchet) { Text("🧾 Прислать состояние настроек другу") }
        Text(
            "В отчёте только настройки (вкл/выкл), версия и модель телефона. Ничего личного: ни имени, ни номера, ни переписки.",
            color = Color.Gray, fontSize = 12.sp
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            val pereklyuchit = remember(c) {
                { on: Boolean ->
                    statistika = on
                    // The flag must be stored before zaplanirovat runs, because zaplanirovat reads
                    // the stored value to decide whether to set the alarm.
                    Nastroyki.setStatistikaRazVNedelyu(c, on)
                    Proverka.zaplanirovat(c)
                    // The notification permission is requested only when the switch is turned on,
                    // on Android 13 or newer, and only if c is an Activity. Otherwise the user
                    // sees no prompt.
                    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c is Activity) {
                        c.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)
                    }
                }
            }
            Switch(statistika, onCheckedChange = pereklyuchit)
            Spacer(Modifier.width(8.dp))
            Text("Раз в неделю напоминать отправить статистику", fontSize = 14.sp)
        }
    }
}

/**
 * Maps stored mode codes to display labels. An unknown code is shown as it stands, so "xyz"
 * displays as "xyz".
 */
fun nazvanieRezhima(kod: String): String = when (kod) {
    "svoboda" -> "свобода"
    "rabota" -> "работа"
    "vsegda" -> "всегда"
    "son" -> "сон"
    "vykl" -> "выключено"
    else -> kod
}
