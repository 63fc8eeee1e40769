package ru.valrevia.oazis

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Цепочка: сколько дней подряд, считая сегодня, ни минуты в лентах.
 */
object Cepochka {

    /** Календарные дни: день без записи в истории был без минут в лентах. С первого запуска, не дальше 60 дней. */
    private fun dney(c: Context): Int {
        val segodnya = LocalDate.now()
        val posleLent = Nastroyki.istoriyaPolnaya(c, 60).filter { it.minut > 0 }.map { LocalDate.parse(it.den).plusDays(1) }
        val pervyy = Instant.ofEpochMilli(Nastroyki.pervyyZapusk(c)).atZone(ZoneId.systemDefault()).toLocalDate()
        val nachalo = (posleLent + pervyy + segodnya.minusDays(59)).max()
        return ChronoUnit.DAYS.between(nachalo, segodnya).toInt() + 1
    }

    fun podpis(c: Context): String {
        val n = dney(c)
        if (n == 0) return "🔗 Сегодня лента была — новая цепочка начнётся завтра"
        val slovo = when {
            n % 10 == 1 && n % 100 != 11 -> "день"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "дня"
            else -> "дней"
        }
        return "🔗 Цепочка: $n $slovo без лент"
    }
}
