package ru.valrevia.oazis

import android.content.Context

/**
 * Цепочка: сколько дней подряд, считая сегодня, ни минуты в лентах.
 */
object Cepochka {

    private fun dney(c: Context): Int =
        Nastroyki.istoriyaPolnaya(c, 60).reversed().takeWhile { it.minut == 0 }.size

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
