package ru.valrevia.oazis

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/** Диагностика: пользователь открывает экран и видит список «что включено / что забыто»,
    без ADB, и может отправить эти же данные отчётом. */
object Proverka {

    private const val KANAL = "nedelya"

    /** Куда шлёт отчёт кнопка под ним: пусто — просто открывает меню «Отправить»
        (мессенджер, почта). */
    const val KUDA: String = ""

    /** Включён ли «Сторож» (спецвозможности) — без него Оазис не видит ленту. */
    fun storozh(c: Context): Boolean {
        val vklychennye = Settings.Secure.getString(
            c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        val paket = c.packageName
        // The setting lists enabled services as package/class entries; matching the package prefix
        // accepts any service of this app.
        if (vklychennye.contains("$paket/")) return true
        // A running service instance also counts, even when the setting string does not list it.
        return Storozh.ekzemplyar != null
    }

    /** Пункты проверки: название, в порядке ли, подсказка. */
    fun spisok(c: Context): List<Triple<String, Boolean, String>> {
        val pm = c.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        val iznutriOtSna = pm.isIgnoringBatteryOptimizations(c.packageName)
        // Activity recognition became a runtime permission only in Android Q; on older versions
        // the item always passes.
        val shagi = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            c.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        // Both lists are counted together, so one entry in either is enough to pass.
        val zakrytoe = Nastroyki.zakrytye(c).size + Nastroyki.celye(c).size
        return listOf(
            Triple("Сторож (спецвозможности) включён", storozh(c),
                "Без него Оазис не видит ленты и ничего не закрывает"),
            Triple("Батарея: Оазис не усыпляется", iznutriOtSna,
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
            // Only the name and the status go into the report; the hint is dropped.
            val (nazv, ok) = st
            sb.append(if (ok) "✅ " else "⚠️ ").appendLine(nazv)
        }
        return sb.toString()
    }

    /** Итог недели по сохранённой истории: строка на каждый день и общий итог. */
    fun statistikaNedeli(c: Context): String {
        val sut = Nastroyki.istoriya(c, 7)
        val sb = StringBuilder()
        sb.appendLine("Оазис — моя неделя")
        for ((den, rez, min) in sut) sb.appendLine("$den: тянуло $rez раз, лент $min мин")
        val rezVсего = sut.sumOf { it.second }
        val minVсего = sut.sumOf { it.third }
        sb.appendLine("Всего: тянуло $rezVсего раз, лент $minVсего мин")
        return sb.toString()
    }

    /** Отправить текст через штатное окно «Отправить» (мессенджер, почта). */
    fun otpravit(c: Context, tekst: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tekst)
        c.startActivity(Intent.createChooser(send, "Отправить" +
            if (KUDA.isNotEmpty()) " ($KUDA)" else "")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Еженедельное напоминание со сводкой — раз в неделю повторяющийся alarm, который
        пишет уведомление с итогом, если флаг statistikaRazVNedelyu включён. */
    fun zaplanirovat(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
        val pi = PendingIntent.getBroadcast(c, 7, Intent(c, NapominanieNedeli::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // The same request code and intent match the earlier alarm, so cancelling first stops
        // repeats stacking and also turns the reminder off when the flag is cleared.
        am.cancel(pi)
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
        return "За неделю тянуло в ленту $rez раз, на ленты ушло $min мин. ${Cepochka.podpis(c)}"
    }

    /** Поднимает уведомление с итогом недели. */
    fun uvedomit(c: Context) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // Creating a channel with an existing id changes nothing, so calling this on every
        // notification is fine.
        nm.createNotificationChannel(android.app.NotificationChannel(KANAL,
            "Статистика недели", android.app.NotificationManager.IMPORTANCE_DEFAULT))
        // FLAG_UPDATE_CURRENT keeps the extra on an already existing PendingIntent.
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
        // If posting throws SecurityException, the notification is silently dropped.
        try { nm.notify(7, n) } catch (_: SecurityException) {}
    }
}
