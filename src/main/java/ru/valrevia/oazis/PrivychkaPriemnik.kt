/*
 * Handles broadcasts addressed to one habit through the "id" extra. SDELANO records today's mark
 * and cancels that habit's notification. NAPOMNIT shows the strength percent while the norm is
 * unmet. PROVERIT shows either a celebration or a motivational text. The habit is looked up among
 * non-archived rows, so an unknown id leaves every branch idle. The database is closed before
 * PrivychkiNapominaniya.postavitVse reschedules the alarms.
 */
package ru.valrevia.oazis

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

/**
 * Принимает сигналы будильника и действия с уведомления.
 * Сначала проверяет, не выполнена ли уже привычка, — и лишь затем решает,
 * показывать уведомление или нет. Любой сигнал, кроме «сделано», переставляет будильники.
 */
class PrivychkaPriemnik : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val baza = PrivychkiBaza(context)
        // A missing extra yields -1, which matches no stored row, so privychka becomes null and
        // nothing is shown or marked.
        val id = intent.getLongExtra("id", -1L)
        val privychka = baza.vse().find { it.id == id }

        when (intent.action) {
            PrivychkiNapominaniya.SDELANO -> privychka?.let {
                baza.otmetit(it.id)
                // Cancels the notification numbered habit id plus 850000, e.g. id 3 gives 850003.
                context.getSystemService(NotificationManager::class.java)
                    ?.cancel(it.id.toInt() + 850000)
            }

            PrivychkiNapominaniya.NAPOMNIT -> privychka?.let {
                val otmetki = baza.otmetki(it.id)
                if (!SilaPrivychki.normaVypolnena(it, otmetki)) {
                    val procent = SilaPrivychki.procent(it, otmetki)
                    PrivychkiNapominaniya.pokazat(
                        context, it.id,
                        "🌱 ${it.nazvanie}",
                        "Сила привычки $procent % — ${SilaPrivychki.slovami(procent)}." +
                            (it.progress()?.let { p -> " Это $p." } ?: "") +
                            if (it.zachem.isBlank()) "" else " Ради: ${it.zachem}.",
                        true,
                    )
                }
            }

            PrivychkiNapominaniya.PROVERIT -> privychka?.let {
                val otmetki = baza.otmetki(it.id)
                val segodnya = LocalDate.now()
                val procent = SilaPrivychki.procent(it, otmetki)
                // The celebration fires only on the day whose number equals the target day count,
                // and only if the norm is met that day.
                if (it.dneyCel != null && it.denNomer(segodnya) == it.dneyCel &&
                    SilaPrivychki.normaVypolnena(it, otmetki, segodnya)
                ) {
                    val (zagolovok, text) = MotivaciyaPrivychki.prazdnik(it, procent)
                    PrivychkiNapominaniya.pokazat(context, it.id, zagolovok, text, false)
                } else if (!SilaPrivychki.normaVypolnena(it, otmetki, segodnya) &&
                    !(!it.kazhdyyDen && segodnya in otmetki)
                ) {
                    // Consecutive misses are counted only for daily habits; other habits pass 0.
                    val propuski = if (it.kazhdyyDen) SilaPrivychki.propuskovPodryad(it, otmetki, segodnya) else 0
                    val (zagolovok, text) = MotivaciyaPrivychki.tekst(it, procent, propuski, segodnya)
                    PrivychkiNapominaniya.pokazat(context, it.id, zagolovok, text, true)
                }
            }
        }
        baza.close()

        if (intent.action != PrivychkiNapominaniya.SDELANO) {
            PrivychkiNapominaniya.postavitVse(context)
        }
    }
}
