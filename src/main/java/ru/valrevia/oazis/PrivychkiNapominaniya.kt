package ru.valrevia.oazis

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Будильники привычек: напоминание в ближайшее время из napominaniya и вечерняя проверка в
 * konecDnya(); оба приходят в [PrivychkaPriemnik] с экстрой «id».
 */
object PrivychkiNapominaniya {

    const val NAPOMNIT = "ru.valrevia.oazis.PRIVYCHKA_NAPOMNIT"
    const val PROVERIT = "ru.valrevia.oazis.PRIVYCHKA_PROVERIT"
    const val SDELANO = "ru.valrevia.oazis.PRIVYCHKA_SDELANO"
    private const val KANAL = "privychki"

    private fun signal(c: Context, deystvie: String, id: Long): PendingIntent =
        PendingIntent.getBroadcast(
            c, id.toInt(), Intent(c, PrivychkaPriemnik::class.java).setAction(deystvie).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Будильник на kogda; null — снять. Общий для привычек и целей. */
    fun postavit(am: AlarmManager, kogda: LocalDateTime?, pi: PendingIntent) {
        if (kogda == null) am.cancel(pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
            kogda.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), pi)
    }

    fun postavitVse(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val seychas = LocalDateTime.now()
        for (p in PrivychkiBaza(c).use { it.vse() }) {
            // «HH:MM» — раз в день, «k:…» — повтор в окне; берётся ближайшее из всех.
            val sleduyushchee = p.napominaniya.mapNotNull { n ->
                Povtor.sleduyushchee(if (n.startsWith("k:")) n else "v:$n", Povtor.VSE_DNI, seychas)
            }.minOrNull()
            postavit(am, sleduyushchee, signal(c, NAPOMNIT, p.id))
            val vecher = seychas.toLocalDate().atTime(p.konecDnya())
            postavit(am, if (vecher.isAfter(seychas)) vecher else vecher.plusDays(1), signal(c, PROVERIT, p.id))
        }
    }

    fun pokazat(c: Context, id: Long, zagolovok: String, tekst: String, sKnopkoy: Boolean) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(KANAL, "Привычки", NotificationManager.IMPORTANCE_DEFAULT))
        val tap = PendingIntent.getActivity(
            c, id.toInt() + 850000, Intent(c, GlavnayaActivity::class.java).putExtra("ekran", "privychki")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(c, KANAL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(zagolovok)
            .setContentText(tekst)
            .setStyle(Notification.BigTextStyle().bigText(tekst))
            .setContentIntent(tap)
            .setAutoCancel(true)
        if (sKnopkoy) n.addAction(Notification.Action.Builder(null, "✓ Сделано", signal(c, SDELANO, id)).build())
        try { nm.notify(id.toInt() + 850000, n.build()) } catch (_: SecurityException) {}
    }
}
