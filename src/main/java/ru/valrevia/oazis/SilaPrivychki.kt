package ru.valrevia.oazis

import java.time.LocalDate
import kotlin.math.roundToInt

/** «Сила» привычки 0–100% по дисциплине, не удаче. Взвешенное скользящее среднее
    с затуханием — недавние дни значат больше. Дни до создания не учитываются;
    несделанный сегодняшний день не штрафует. Чистая функция от дат. */
object SilaPrivychki {

    // Затухание с полупериодом 13 дней.
    private val ZATUKHANIE = Math.pow(0.5, 1.0 / 13.0)

    /** Сила привычки 0.0..1.0 на дату [na] (по умолчанию сегодня), по набору дат
        отметок; учитываются не больше 400 последних дней. */
    fun sila(p: Privychka, otmetki: Set<LocalDate>, na: LocalDate = LocalDate.now()): Double {
        var s = 0.0
        // The walk starts at the creation date or 400 days back, whichever is later.
        var den = maxOf(p.sozdano, na.minusDays(400L))
        while (!den.isAfter(na)) {
            val dobr = if (p.kazhdyyDen) {
                if (den in otmetki) 1.0 else 0.0
            } else {
                // Недельная полнота: доля от нормы по числу выполнений на окне 7 дней,
                // заканчивающемся этим днём.
                val n = (0..6).count { den.minusDays(it.toLong()) in otmetki }
                // With a norm of 3 and 2 marks in the window this gives 0.67. Extra marks are
                // capped at 1.0.
                minOf(1.0, n.toDouble() / p.razVNedelyu)
            }
            // Несделанный сегодняшний день не штрафует.
            if (!(den == na && dobr < 1.0)) s = s * ZATUKHANIE + dobr * (1 - ZATUKHANIE)
            den = den.plusDays(1)
        }
        return s
    }

    /** Сила в процентах 0..100, уже округлённая для показа. */
    fun procent(p: Privychka, otmetki: Set<LocalDate>, na: LocalDate = LocalDate.now()): Int =
        (sila(p, otmetki, na) * 100).roundToInt()

    /** Сила словами по проценту. */
    fun slovami(pr: Int): String = when {
        // 0.3 and 0.7 of the rounded percent are the thresholds.
        pr < 30 -> "только начали"
        pr < 70 -> "крепнет"
        else -> "устойчивая"
    }

    /** Сделана ли минимальная норма в свой период: сегодня (ежедневная) или
        razVNedelyu отметок за последние 7 дней, считая по [na]. */
    fun normaVypolnena(p: Privychka, otmetki: Set<LocalDate>, na: LocalDate = LocalDate.now()): Boolean {
        if (p.kazhdyyDen) return na in otmetki
        val za7 = (0..6).count { na.minusDays(it.toLong()) in otmetki }
        return za7 >= p.razVNedelyu
    }

    /** Сколько дней подряд перед [na] привычка пропущена: не больше 30 и не раньше
        дня создания привычки. */
    fun propuskovPodryad(p: Privychka, otmetki: Set<LocalDate>, na: LocalDate = LocalDate.now()): Int {
        var den = na.minusDays(1)  // с вчера: сегодняшний пропуск пока ещё не «пропуск»
        var n = 0
        // The count stops at the first marked day, at the creation date, or at 30.
        while (!den.isBefore(p.sozdano) && den !in otmetki && n < 30) { n++; den = den.minusDays(1) }
        return n
    }
}
